/*
 * Shows one audio player row. The button toggles playback of a fixed remote MP3 through the static
 * PlayAudioManager, and while it plays, a background thread moves the seek bar once a second,
 * using this fragment as its Runnable. When the user drops the seek bar, play resumes from the
 * chosen position. Playback stops when the view or the fragment is destroyed.
 */
package com.pridatec.android.sdk.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.helpers.PlayAudioManager;

public class AudioSample extends Fragment implements Runnable {

    private FloatingActionButton fab;
    private SeekBar seekBar;
    /**
     * Set only when a click pauses playback, so the same call skips starting a new stream, then
     * cleared at the end of every call.
     */
    private boolean wasPlaying = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.item_custom_incoming_audio, container, false);

        fab = view.findViewById(R.id.button);

        seekBar = view.findViewById(R.id.seekbar);

        return view;
    }


    @Override
    public void onDestroy() {
        PlayAudioManager.stopIfPlaying();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Stopping here as well ends playback together with the view, which makes the updater
        // loop's isPlaying check fail.
        PlayAudioManager.stopIfPlaying();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSong();
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress above zero set by the updater while the player is not playing means
                // playback ended or was paused. The player is released, the icon goes back to play,
                // and the bar is rewound. A drag by the user is left to onStopTrackingTouch.
                if (progress > 0 && !fromUser && !PlayAudioManager.isPlaying()) {
                    PlayAudioManager.killMediaPlayer();
                    fab.setImageDrawable(ContextCompat.getDrawable(getContext(), android.R.drawable.ic_media_play));
                    seekBar.setProgress(0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!PlayAudioManager.isPlaying()) {
                    // A drag while paused or stopped seeks to the dropped position and resumes;
                    // during playback the drag has no effect here.
                    PlayAudioManager.seekTo(seekBar.getProgress());
                    PlayAudioManager.resumePlay();
                }
            }
        });
    }

    public void playSong() {
        try {

            // A click during playback pauses it and shows the play icon, and the wasPlaying flag
            // then keeps the block below from restarting the stream in the same click.
            if (PlayAudioManager.isPlaying()){
                PlayAudioManager.pauseIfPlaying();
                wasPlaying = true;
                fab.setImageDrawable(ContextCompat.getDrawable(getContext(), android.R.drawable.ic_media_play));
            }

            if (!wasPlaying) {
                fab.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_stop_black_24dp));
                PlayAudioManager.playAudio(getContext(),"https://www.learningcontainer.com/wp-content/uploads/2020/02/Kalimba.mp3");
                // The bar's range is the track duration, so its progress values are positions as
                // returned by getCurrentPosition.
                seekBar.setMax(PlayAudioManager.getDuration());
                // The thread runs run() on this fragment, and each click that starts playback
                // starts another such thread.
                new Thread(this).start();
            }
            wasPlaying = false;

        } catch (Exception e) {
            e.printStackTrace();
            fab.setImageDrawable(ContextCompat.getDrawable(getContext(), android.R.drawable.ic_media_play));
        }
    }


    @Override
    public void run() {

        int currentPosition = PlayAudioManager.getCurrentPosition();
        int total = PlayAudioManager.getDuration();

        // Reads the position once a second while playing and short of the duration, and any
        // exception ends the thread. A setProgress made after playback has stopped fires
        // onProgressChanged with fromUser false, which resets the player and the bar.
        while (PlayAudioManager.isPlaying() && currentPosition < total) {
            try {
                Thread.sleep(1000);
                currentPosition = PlayAudioManager.getCurrentPosition();
            } catch (Exception e) {
                return;
            }

            seekBar.setProgress(currentPosition);

        }
    }
}
