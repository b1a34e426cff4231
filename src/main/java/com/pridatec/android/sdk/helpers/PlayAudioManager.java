/*
 * Plays one audio URI at a time through a single static MediaPlayer shared by the whole process.
 * playAudio creates the player if none exists and starts it. Completion, stopIfPlaying and
 * killMediaPlayer release it and null the field, so the next playAudio builds a new player. The
 * query methods return 0 or false while no player exists.
 */
package com.pridatec.android.sdk.helpers;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

public class PlayAudioManager {

    private static MediaPlayer mediaPlayer;

    public static int getCurrentPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public static int getDuration() {
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        }
        return 0;
    }

    public static boolean isPlaying() {
        if (mediaPlayer != null) {
            return mediaPlayer.isPlaying();
        }
        return false;
    }

    /**
     * reset and then release free the player's resources; nulling the field is what lets playAudio
     * create a fresh player later.
     */
    public static void killMediaPlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pausing keeps the player and its position, so resumePlay continues from the same point.
     */
    public static void pauseIfPlaying() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public static void playAudio(Context context, String aAudioURL) {
        if(mediaPlayer == null){
            mediaPlayer = MediaPlayer.create(context, Uri.parse(aAudioURL));
        }

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                killMediaPlayer();
            }
        });
        mediaPlayer.start();
    }

    public static void resumePlay() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    /**
     * MediaPlayer.seekTo takes milliseconds, so seeking to 5 seconds means passing 5000.
     */
    public static void seekTo(int secInMillis) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(secInMillis);
        }
    }

    public static void stopIfPlaying() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            killMediaPlayer();
        }
    }
}
