/*
 * Plays named short sounds and one music track through AudioClip objects. Sound clips are cached
 * by name, up to 16, and the clip with the oldest lastplaytime is evicted when a new name arrives
 * at the cap. Each startMusic releases the old track and builds a fresh one. pauseMusic releases
 * the track but keeps its name and loop flag so resumeMusic can rebuild it, and while paused, new
 * sounds and music requests are ignored.
 */
package com.quaretia.Tarot;

import android.content.Context;

import java.util.HashMap;

public class QPlayAudioManager {

    private HashMap<String, AudioClip> SoundsMap;
    private AudioClip music;

    private boolean mPaused = false;
    private Context mContext = null;

    private String musicfilename = "";
    private boolean musiclooping = false;
    /**
     * Cap on cached sound clips; reaching it forces one eviction before a new name is added.
     */
    private int MAXSOUNDS = 16;

    public QPlayAudioManager(Context context) {
        mContext = context;
        SoundsMap = new HashMap<String, AudioClip>();
    }

    //
    // Sounds
    //

    synchronized public void startSound(String name, float l, float r) {
        if (mPaused) {
            return;
        }

        // A cached clip is replayed instead of loading the file again.
        if (SoundsMap.containsKey(name)) {
            AudioClip clip = SoundsMap.get(name);

            clip.play(l, r);
        } else {
            if (SoundsMap.size() >= MAXSOUNDS) {
				// Evict the least recently played clip
				AudioClip lowestclip = null;
				for (AudioClip clip : SoundsMap.values()) {
					if (lowestclip == null || clip.lastplaytime < lowestclip.lastplaytime) {
						lowestclip = clip;
					}
				}
				if (lowestclip != null) {
					// The clip is removed from the map by its own name and released, freeing its
					// slot for the new clip.
					SoundsMap.remove(lowestclip.getName());
					lowestclip.release();
				}
            }

            // The clip plays before it is cached, so it enters the map with a fresh play time.
            AudioClip clip = new AudioClip(mContext, name);

            clip.play(l, r);
            SoundsMap.put(name, clip);
        }
    }

    //
    // Music
    //

    public void startMusic(String name, boolean loop) {
        if (mPaused) {
            return;
        }

        // Only one music clip exists at a time; the previous one is released before it is
        // replaced.
        if (music != null) {
            music.release();
        }

        musicfilename = name;
        musiclooping = loop;
        music = new AudioClip(mContext, name);

        music.play(1, 1);
        if (loop) {
            music.loop();
        }
    }

    public void stopMusic() {
        // Clearing the pause flag and the name means a later resumeMusic does not restart
        // anything.
        mPaused = false;
        musicfilename = "";

        if (music == null) {
            return;
        }

        music.release();
        music = null;
    }

    public void pauseMusic() {
        if (music == null) {
            return;
        }

        // The clip is freed, not just paused; mPaused is set only when music existed, so pausing
        // silence leaves startSound enabled.
        music.release();
        music = null;

        mPaused = true;
    }

    public void resumeMusic() {
        if (!mPaused) {
            return;
        }

        mPaused = false;

        // After pauseMusic, music is null, so this returns early only if something started a track
        // in between.
        if (music != null) {
            return;
        }

        if (musicfilename != "") {
            startMusic(musicfilename, musiclooping);
        }
    }

    public void setMusicVolume(float l, float r) {
        if (music != null) {
            music.setVolume(l, r);
        }
    }

    //
    // Music isPlaying
    //

    public boolean isMusicPlaying() {
        if (music == null) {
            return false;
        }

        return music.isPlaying();
    }

    /**
     * Unknown names report false instead of throwing.
     */
    public boolean isSoundPlaying(String name) {

        if (!SoundsMap.containsKey(name)) {
            return false;
        }

        AudioClip clip = SoundsMap.get(name);

        return clip.isPlaying();

    }
}
