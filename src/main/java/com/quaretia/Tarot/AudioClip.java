/*
 * Plays one sound through an Android MediaPlayer. The sound is loaded from the app's assets when
 * its name starts with "/assets/", otherwise from a file path, and is prepared asynchronously. The
 * public control methods and the player callbacks share the flags prepared, mPlaying,
 * shouldPlayOnPrepare and shouldPlayInSeek. A play requested before preparation finishes is
 * carried out later by onPrepared, and a restart of a clip that is already playing seeks to zero
 * and lets onSeekComplete start it again. Once error is set, play, stop, pause, resume and
 * setVolume do nothing.
 */
package com.quaretia.Tarot;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;

public class AudioClip implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

  
  private MediaPlayer mPlayer;
  private boolean mPlaying=false;
  private boolean mLoop=false;
  private String name;
  private boolean prepared=false;
  private boolean shouldPlayOnPrepare=false;
  private boolean shouldPlayInSeek=false;
  /**
   * Set to System.currentTimeMillis() by play, resume and onCompletion, so callers can tell when
   * the clip last started or ended.
   */
  public long lastplaytime=0;
  /**
   * Only ever set to true, so a clip that fails once stays silent for the rest of its life.
   */
  private boolean error=false;
  private static boolean debugSounds=false;
  private int id;
  /**
   * Static counter; each new clip takes the next value, starting at 0, and the id appears only in
   * log messages.
   */
  private static int ID=0;
  private Context ctx;
  
  public AudioClip(Context ctx,String name) {
      super();
      id=ID++;
      this.name=name;
      this.ctx=ctx;
      init();
  }
  
  private void init()
  {
      // Cleared because prepareAsync finishes later, and onPrepared sets it back to true.
      prepared=false;
      if (error) return;
      try
      {
        // The prefix is 8 characters long, so substring(8) strips it: "/assets/sfx/a.ogg" opens
        // the asset "sfx/a.ogg".
        if (name.indexOf("/assets/")==0)
        {
          AssetFileDescriptor afd = ctx.getAssets().openFd(name.substring(8));
          if (afd!=null)
          {
            // An existing player is reset, because MediaPlayer accepts a new data source only from
            // its idle state.
            if (mPlayer==null) 
            {
              mPlayer = new MediaPlayer();
              mPlayer.setOnErrorListener(this);
            } else mPlayer.reset();
            mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // Closing right after setDataSource is allowed, because the player keeps its own
            // reference to the descriptor.
            afd.close();
          }
        } else
        {
          File f = new File(name);
          // A missing file is only logged. mPlayer stays null and prepared stays false, so play
          // just records a pending start.
          if (f.exists())
          {
            
            if (mPlayer==null) 
            {
              mPlayer = new MediaPlayer();
           
              mPlayer.setOnErrorListener(this);
            } else mPlayer.reset();
            mPlayer.setDataSource(name);
          } else System.out.println("Music file "+name+" not found.");
        }
      
        
        // prepareAsync returns at once; onPrepared receives the result, and onError receives
        // failures.
        if (mPlayer!=null && !error) {
          mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
          mPlayer.setOnCompletionListener(this);
          mPlayer.setOnPreparedListener(this);
          mPlayer.setOnSeekCompleteListener(this);
          mPlayer.prepareAsync();
        }
    
      }catch(Exception e)
      {
        // Any exception during loading marks the clip as failed for good, because init runs only
        // from the constructor.
        error=true;
        System.out.println("qplay AudioClip : Failed to prepare sound " + name + ": " + e.toString());
      }
  } 
  
  /**
   * Returning true tells MediaPlayer the error is handled, so onCompletion is not called. release
   * then frees the player.
   */
  @Override
  public boolean onError(MediaPlayer player, int what, int extra) {
    System.out.println("qplay AudioClip : set to error status "+name+":"+id+" what: "+what+" extra: "+extra);
    error=true;
    release();
    return true;
  }
  
  /**
   * Finishes a play call that arrived before preparation ended, by starting the player if
   * shouldPlayOnPrepare is set.
   */
  public void onPrepared(MediaPlayer player) {
    if (error) return;
    prepared=true;
    if (debugSounds)
    System.out.println("qplay AudioClip : on prepare "+name+":"+id);
    if (shouldPlayOnPrepare) {
    shouldPlayOnPrepare=false;
      try {
        mPlayer.start(); 
        mPlaying=true;  
      } catch (Exception e) {
        System.err.println("qplay AudioClip : Failed to play sound " + name + ": " + e.toString());
        error=true;
      }
    }
  }
  
  /**
   * When looping, playback restarts by seeking to 0 with shouldPlayInSeek set, and onSeekComplete
   * calls start. mPlaying is set true before that seek completes.
   */
  public void onCompletion(MediaPlayer player) {
    if (error) return;
    if (!prepared) return;
    if (debugSounds)
    System.out.println("qplay AudioClip : on onCompletion "+name+":"+id+" position :"+mPlayer.getCurrentPosition());
    mPlaying = false;
    lastplaytime = System.currentTimeMillis();
    if (player != null && mLoop) {
      try {
        shouldPlayInSeek=true;
        player.seekTo( 0);
        mPlaying = true;
      } catch (Exception e) {
        System.err.println("qplay AudioClip : Failed to loop sound " + name + ": " + e.toString());
        error=true;
      }
    }
  }

  /**
   * Starts the player only when the seek came from play or from a loop; any other completed seek
   * is ignored.
   */
  public void onSeekComplete(MediaPlayer player) {
    if (error) return;
    if (!prepared) return;
    if (debugSounds)
      System.out.println("qplay AudioClip : on onSeekComplete "+name+":"+id+" position :"+mPlayer.getCurrentPosition());
    if (shouldPlayInSeek) {
      shouldPlayInSeek=false;
      try {
        mPlayer.start();
        mPlaying = true;  
        if (debugSounds)
          System.out.println("qplay AudioClip : on mPlayer.start() "+name+":"+id+" position :"+mPlayer.getCurrentPosition());
      } catch (Exception e) {
        System.err.println("qplay AudioClip : Failed to play sound " + name + ": " + e.toString());
        error=true;
      }
    }
  }

  /**
   * Reports the clip's own flag, not the player's state, so it reads true while a rewind seek is
   * still pending.
   */
  public boolean isPlaying() {
    return mPlaying;
  }

  /**
   * Covers three cases. If the clip is not prepared yet, the start is deferred. If it is playing,
   * it is rewound to 0 and restarted in onSeekComplete, and a second call during that seek is
   * dropped. Otherwise start is called directly, which resumes from wherever a stop or pause left
   * it.
   */
  public synchronized void play() {
    if (debugSounds)
      System.out.println("qplay AudioClip : play 1 "+name+":"+id+" position :"+mPlayer.getCurrentPosition());
    if (error) return;
    if (!prepared)
    {
      shouldPlayOnPrepare=true;
      return;
    }
    lastplaytime = System.currentTimeMillis();
    if (mPlayer != null && mPlaying) {
      if (shouldPlayInSeek) return;
      try {
       shouldPlayInSeek=true;
       mPlayer.seekTo( 0);
      } catch (Exception e) {
        System.err.println("qplay AudioClip : Failed to seek (1) to 0 sound " + name + ": " + e.toString());
        error=true;
      }
    } else if (mPlayer != null && !shouldPlayInSeek) {
      try {
        mPlayer.start();
        mPlaying = true;  
      } catch (Exception e) {
        System.err.println("qplay AudioClip : Failed to play sound " + name + ": " + e.toString());
        error=true;
      }
    }
    
  }
  
  public synchronized void play(float leftVolume, float rightVolume) {
    if (debugSounds)
      System.out.println("qplay AudioClip : play 2 "+name+":"+id+" volume:"+leftVolume+"/"+rightVolume);
    if (error) return;
    // The volume is applied to the player even before preparation, so it is already in place when
    // a deferred start happens.
    setVolume(leftVolume,rightVolume);
    play();

  }
  
  /**
   * Clears looping and any pending start, then pauses without rewinding. A later play therefore
   * continues from the paused position.
   */
  public synchronized void stop() {
    if (debugSounds)
      System.out.println("qplay AudioClip : stop "+name+":"+id);
    if (error) return;
    if (!prepared) return;
    try {
    mLoop = false;
    shouldPlayOnPrepare=false;
    if (mPlaying && mPlayer != null) {
      mPlaying = false;
      mPlayer.pause();
    }
    } catch (Exception e) {
      System.err.println("qplay AudioClip : Failed to pause sound " + name + ": " + e.toString());
      error=true;
    }
    
  }

  /**
   * Unlike stop, this keeps mLoop, so a resumed looping clip keeps looping.
   */
  public synchronized void pause() {
    if (debugSounds)
      System.out.println("qplay AudioClip : pause "+name+":"+id);
    if (error) return;
    if (!prepared) return;
    if (mPlaying && mPlayer != null) {
      try {
        mPlayer.pause();
        mPlaying = false;  
      } catch (Exception e) {
        System.err.println("qplay AudioClip : Failed to pause(2) sound " + name + ": " + e.toString());
        error=true;
      }
    }
  }
  
  /**
   * Restarts from the paused position, not from 0, and only if the clip is prepared and not
   * already marked playing.
   */
  public synchronized void resume() {
    if (debugSounds)
      System.out.println("qplay AudioClip : resumse "+name+":"+id);
    if (error) return;
    if (!prepared) return;
    if (!mPlaying && mPlayer != null) {
      try {
        mPlayer.start();
        mPlaying = true;
        lastplaytime = System.currentTimeMillis();
      } catch (Exception e) {
        System.err.println("qplay AudioClip : Failed to resume sound " + name + ": " + e.toString());
        error=true;
      }
    }
  }
  
  /**
   * Takes effect at the next onCompletion, which then seeks back to 0 instead of stopping.
   */
  public synchronized void loop() {
    mLoop = true;
  }
  

  /**
   * Resets every flag and drops the player. Because prepared stays false and init is not called
   * again, later play calls only record a pending start.
   */
  public void release() {
    if (debugSounds)
      System.out.println("qplay AudioClip : release "+name+":"+id);
    mPlaying=false;
    shouldPlayInSeek=false;
    shouldPlayOnPrepare=false;
    prepared=false;
    if (mPlayer != null) {
      try {
        mPlayer.release();
        mPlayer=null;
      } catch (Exception e) {
        System.err.println("qplay AudioClip : Failed to release sound " + name + ": " + e.toString());
        error=true;
      }
    }
   
  }
  
  public String getName() {
    return name;
  }
 



  /**
   * Does nothing while mPlayer is null. The two values go straight to MediaPlayer.setVolume as
   * left and right volume.
   */
  public void setVolume(float volume, float volume2) {
    if (error) return;
    if (mPlayer != null) {
      try {
        mPlayer.setVolume(volume, volume2);
      } catch (Exception e) {
        System.err.println("qplay AudioClip : Failed to setVolume sound " + name + ": " + e.toString());
        error=true;
      }
    }
  }


}
