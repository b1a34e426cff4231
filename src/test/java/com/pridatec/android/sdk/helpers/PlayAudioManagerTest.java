package com.pridatec.android.sdk.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayAudioManagerTest {

    private static final String URL = "http://127.0.0.1/audio/sample.mp3";

    @After
    public void tearDown() {
        PlayAudioManager.killMediaPlayer();
    }

    @Test
    public void playsPausesAndReleasesTheSharedPlayer() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(URL)),
                new ShadowMediaPlayer.MediaInfo(4000, 0));

        PlayAudioManager.playAudio(RuntimeEnvironment.getApplication(), URL);
        assertTrue(PlayAudioManager.isPlaying());
        assertEquals(4000, PlayAudioManager.getDuration());

        PlayAudioManager.pauseIfPlaying();
        assertFalse(PlayAudioManager.isPlaying());
        PlayAudioManager.resumePlay();
        assertTrue(PlayAudioManager.isPlaying());

        PlayAudioManager.stopIfPlaying();
        assertFalse(PlayAudioManager.isPlaying());
        assertEquals(0, PlayAudioManager.getDuration());
    }
}
