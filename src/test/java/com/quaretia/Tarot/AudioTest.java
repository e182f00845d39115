/*
 * Checks the rules QPlayAudioManager and AudioClip follow when run on Robolectric's shadow media
 * player. Media names are registered through the test Host, and Host.idle runs the queued
 * preparing and playback. The tests move the shadow clock by hand, so the millisecond gaps between
 * calls set the order in which sounds count as played.
 */
package com.quaretia.Tarot;

import static com.quaretia.Tarot.Host.idle;
import static com.quaretia.Tarot.Host.media;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;

import java.time.Duration;

/** The rules that sound effects and music rest on, in QPlayAudioManager and AudioClip. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final QPlayAudioManager audio = new QPlayAudioManager(context);

	/**
	 * Moves the shadow clock 1 ms so that each play is later than the one before.
	 */
	static void later() {
		ShadowSystemClock.advanceBy(Duration.ofMillis(1));
	}

	@Before
	public void files() throws IOException {
		// Seventeen files, sound0 to sound16: one more than the sixteen sounds the first test
		// keeps playing.
		for (int i = 0; i <= 16; i++) media("sound" + i + ".ogg");
		media("music.ogg");
	}

	private String sound(int i) {
		return new File(context.getCacheDir(), "sound" + i + ".ogg").getPath();
	}

	@Test
	public void theLeastRecentlyPlayedSoundGoesForTheSeventeenth() {
		for (int i = 0; i < 16; i++) audio.startSound(sound(i), 1, 1);
		idle();
		// Plays every sound again with sound2 first, so sound2 becomes the least recently played.
		for (int i : new int[] { 2, 0, 1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 }) {
			later();
			audio.startSound(sound(i), 1, 1);
		}
		later();
		audio.startSound(sound(16), 1, 1);
		idle();
		// The seventeenth sound replaces sound2 alone, and the other sixteen keep playing.
		assertFalse(audio.isSoundPlaying(sound(2)));
		for (int i = 0; i <= 16; i++)
			if (i != 2) assertTrue("sound " + i, audio.isSoundPlaying(sound(i)));
	}

	@Test
	public void pausedMusicDropsSoundsAndResumesItsTrack() {
		String music = new File(context.getCacheDir(), "music.ogg").getPath();
		audio.startMusic(music, true);
		idle();
		audio.pauseMusic();
		// A sound started while music is paused never plays.
		audio.startSound(sound(0), 1, 1);
		idle();
		assertFalse(audio.isSoundPlaying(sound(0)));
		assertFalse(audio.isMusicPlaying());
		audio.resumeMusic();
		idle();
		assertTrue(audio.isMusicPlaying());
		audio.stopMusic();
		// After stopMusic there is no track left to resume.
		audio.resumeMusic();
		idle();
		assertFalse(audio.isMusicPlaying());
	}

	@Test
	public void aClipPlaysOncePreparedAndStaysSilentAfterAnError() throws IOException {
		AudioClip clip = new AudioClip(context, sound(0));
		clip.play();
		// The clip does not play until idle lets its player prepare.
		assertFalse(clip.isPlaying());
		idle();
		assertTrue(clip.isPlaying());
		clip.pause();
		clip.resume();
		assertTrue(clip.isPlaying());

		MediaInfo failing = new MediaInfo(1000, 0);
		failing.scheduleErrorAtOffset(10, 1, 0);
		// Every player made from here on gets 1000 ms of media with an error at 10 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
		AudioClip broken = new AudioClip(context, sound(1));
		broken.play();
		idle();
		assertTrue(broken.isPlaying());
		// 20 ms takes playback past the error.
		ShadowSystemClock.advanceBy(Duration.ofMillis(20));
		idle();
		assertFalse(broken.isPlaying());
		// After the error, play stays silent.
		broken.play();
		idle();
		assertFalse(broken.isPlaying());
	}
}
