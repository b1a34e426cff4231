/*
 * Robolectric tests of the AudioSample fragment and the static PlayAudioManager it plays through.
 * serveSound fetches the sound through the SDK's OkHttp client from the local backend and
 * registers the sound's length with ShadowMediaPlayer, because the shadow player has to be told
 * about a data source before it will play it. Each test hosts the fragment in a plain
 * AppCompatActivity, drives its button and seek bar, and reads the player's state back through
 * PlayAudioManager. The player is shared static state, so tearDown kills it and resets the SDK
 * after every test.
 */
package com.pridatec.android.sdk.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.TestSupport;
import com.pridatec.android.sdk.helpers.PlayAudioManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import localbackend.LocalBackend;
import okhttp3.Request;
import okhttp3.Response;

/** Job 12: AudioSample plays, through PlayAudioManager, the sound the local backend serves. */
@RunWith(RobolectricTestRunner.class)
public class AudioSampleTest {

    /** The sound AudioSample names; its host reaches this machine through the hosts setting. */
    private static final String SOUND = "https://www.learningcontainer.com/wp-content/uploads/2020/02/Kalimba.mp3";

    private Application app;

    @BeforeClass
    public static void startBackend() throws Exception {
        LocalBackend.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Waits for the SDK, whose OkHttp client serveSound uses.
        TestSupport.awaitSdk();
    }

    @After
    public void tearDown() throws Exception {
        // Releases the shared player before resetting the SDK, so no test starts with a player
        // left prepared or playing.
        PlayAudioManager.killMediaPlayer();
        TestSupport.resetSdk();
    }

    /** Robolectric's player decodes nothing: it is told the length of what the backend serves (128 kbit/s). */
    private void serveSound() throws Exception {
        // Fetched through the SDK's own client so the request reaches the local backend;
        // try-with-resources closes the response.
        try (Response served = Pridatec.getOkHttpClient().newCall(new Request.Builder().url(SOUND).build()).execute()) {
            assertEquals("audio/mpeg", served.header("Content-Type"));
            // Bytes times 8 gives bits, and 128 bits make one millisecond at 128 kbit/s: a
            // 1,000,000-byte file gives 8,000,000 / 128 = 62,500 ms.
            int length = served.body().bytes().length * 8 / 128;
            // Keyed by a data source built from the same URI string, matching the source the
            // fragment hands to the player.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(SOUND)), new ShadowMediaPlayer.MediaInfo(length, 0));
        }
    }

    @Test
    public void aTapPlaysTheServedSound_aTapPauses_lettingGoOfTheBarResumes_aDragResumesThere_closingStops() throws Exception {
        serveSound();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AudioSample sample = new AudioSample();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, sample).commitNow();
        View button = host.findViewById(R.id.button);
        SeekBar bar = host.findViewById(R.id.seekbar);

        // The first tap starts playback; the bar's max must equal the player's duration.
        button.performClick();
        assertTrue(PlayAudioManager.isPlaying());
        assertEquals(PlayAudioManager.getDuration(), bar.getMax());
        // More than 1000 ms shows that the registered length was used.
        assertTrue(bar.getMax() > 1000);

        button.performClick();
        assertFalse(PlayAudioManager.isPlaying());

        // Releasing the bar's thumb resumes playback even though the position did not change.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertTrue(PlayAudioManager.isPlaying());

        // Pauses again, so the resume checked after the drag can only come from the drag.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle(); // laid out
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Down, move and up at the middle of the bar should put progress near half of max; the
            // check against a quarter leaves room for the bar's padding.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.getWidth() / 2f, bar.getHeight() / 2f, 0));
        }
        assertTrue(PlayAudioManager.isPlaying());
        shadowOf(Looper.getMainLooper()).idle(); // the seek
        assertTrue(bar.getProgress() > bar.getMax() / 4);
        // The player's position must match the bar, which shows the drag's progress was passed on
        // as a seek.
        assertEquals(bar.getProgress(), PlayAudioManager.getCurrentPosition());

        // Removing the fragment must stop playback and release the player, which the duration of 0
        // shows.
        host.getSupportFragmentManager().beginTransaction().remove(sample).commitNow();
        assertFalse(PlayAudioManager.isPlaying());
        assertEquals(0, PlayAudioManager.getDuration());
    }

    @Test
    public void aViewMadeAgainStillPlays() throws Exception {
        serveSound();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AudioSample sample = new AudioSample();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, sample).commitNow();
        // Detach destroys the fragment's view and attach builds a new one; a tap on the new button
        // must still start playback.
        host.getSupportFragmentManager().beginTransaction().detach(sample).commitNow();
        host.getSupportFragmentManager().beginTransaction().attach(sample).commitNow();

        host.findViewById(R.id.button).performClick();
        assertTrue(PlayAudioManager.isPlaying());
    }
}
