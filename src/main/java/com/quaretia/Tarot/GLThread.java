/*
 * Renders on a dedicated thread. It starts EGL through EglHelper, then loops: it waits while
 * paused, unfocused, without a surface or after losing the context, runs queued Runnables, picks
 * up size changes, recreates the surface, calls the Renderer and swaps buffers. Methods called
 * from other threads only set volatile fields or fields guarded by this object, and the loop reads
 * them. A pause tears EGL down, and the loop rebuilds it once the pause is over. Queued events run
 * only after Natives.loaded is true.
 */
package com.quaretia.Tarot;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.opengles.GL10;

public class GLThread extends Thread {
  private Renderer 	     mRenderer;
  private ArrayList<Runnable> mEventQueue = new ArrayList<Runnable>();
  private EglHelper mEglHelper;
  /**
   * Once set, by requestExitAndWait or surfaceDestroyed, the loop ends and this thread cannot be
   * restarted.
   */
  private volatile boolean mDone;    
  private int       mWidth;
  private int       mHeight;
  /**
   * Starts true so that the first pass of the loop creates the surface and reports its size.
   */
  private boolean   mSizeChanged=true;
  boolean  donotify     = false;
  private volatile boolean mContextLost;
  private volatile boolean mHasSurface;
  private volatile boolean mHasFocus;
  private volatile boolean mPaused;
  /**
   * Shared by all GLThread instances so that only one of them
   * runs its EGL loop at a time.
   */
  private static final Semaphore sEglSemaphore = new Semaphore(1);

  
  GLThread(Renderer r)
  {
    super();
    mDone     = false;
    mRenderer = r;
    setName("GLThread");
  }
  
  @Override
  public void run() 
  { 
      try {
        try {
          // If interrupted while waiting for the permit, the thread exits without touching EGL.
          sEglSemaphore.acquire();
        } catch (InterruptedException e) {
            return;
        }
        try {
          // An interrupt during the 100 ms sleep in the wait loop ends the thread normally.
          guardedRun();
        } catch (InterruptedException e) {
            // fall thru and exit normally
        }
      }finally{
          sEglSemaphore.release();
      }
  }

  private void guardedRun() throws InterruptedException {
    Runnable event;

   mEglHelper = new EglHelper();

   int[] configSpec = mRenderer.getConfigSpec();
    
   // EglHelper.start throws RuntimeException when EGL setup fails, and that exception escapes run.
   mEglHelper.start(configSpec);
    
    boolean mustDestroySurface=false; 
    boolean sizeChanged=true;
    boolean wantSurfaceCreated=true;
    boolean wantSizeChanged=true;
    int w=0,h=0;
    
    
    GL10 gl=null;
    
    while (!mDone) 
    {
    
      // Polls every 100 ms instead of blocking, so state changes are noticed within roughly that
      // delay.
      while (needToWait() && !mDone) 
      {
        // A pause destroys all EGL state. The flag makes the loop rebuild it once the pause is over.
        if (mPaused && !mustDestroySurface) 
        {
          mustDestroySurface=true;
          mEglHelper.finish();
        }
        sleep(100);
      }
      if (mDone) break;
      
      // Size and dimensions are read and reset under the lock, so a concurrent onWindowResize
      // cannot leave a mismatched width and height.
      synchronized(this)
      {
        if (Natives.loaded)
          while((event = getEvent())!=null) event.run();

        if (mDone) break;

        sizeChanged = mSizeChanged;
        w = mWidth;
        h = mHeight;

        mSizeChanged = false;
      }
      
      // after a pause the EGL context was destroyed, so rebuild it
      if (mustDestroySurface)
      {
        mustDestroySurface=false;
        mEglHelper.start(configSpec);
        wantSurfaceCreated=true;
        sizeChanged=true;
      }

      // A surface is created only when the size changed and a surface exists; gl keeps its
      // previous value otherwise.
      if (sizeChanged)
      {
        if (mHasSurface) 
        {
          gl = (GL10) mEglHelper.createSurface(GLView.mHolder);
          wantSizeChanged=true;
        }
      }

      if (wantSurfaceCreated)
      {
           mRenderer.surfaceCreated(gl);
           wantSurfaceCreated=false;
      }
      if (wantSizeChanged)
      {
          mRenderer.sizeChanged(gl, w, h);
          if (Natives.loaded)
            Natives.onSizeChanged(w, h);
          wantSizeChanged=false;
      }
   
      // Nothing is drawn until a positive size is known. drawFrame's return value decides whether
      // buffers are swapped.
      if(w>0 && h>0) 
        if (mRenderer.drawFrame(gl))
        {
          mEglHelper.swap();
        }
      
      // A second drain runs events queued during the frame before the next wait.
      if (Natives.loaded)
        while((event = getEvent())!=null) event.run();
    }
    
    mEglHelper.finish();
    
  }  
  
  private boolean needToWait() 
  {
      boolean debugSurface=false;
      String r="";
      if (debugSurface)
      {
        if (mPaused) r+="mPaused=true;";
        if (!mHasFocus) r+="mHasFocus=false;";
        if (!mHasSurface) r+="mHasSurface=false;";
        if (mContextLost) r+="mContextLost=true;";
        if (mDone) r+="mDone=true;";
        if (!mPaused && mHasFocus && mHasSurface && !mContextLost) r+="need to render;";
        if ((mPaused||!mHasFocus||!mHasSurface||mContextLost) && !mDone)
          System.out.println("GLThread : wait "+r);
      }
      // Stays false while not paused, focused, with a surface and no lost context, and also once
      // mDone is set.
      return (mPaused || !mHasFocus || !mHasSurface || mContextLost) && !mDone;
  }
  
  public void surfaceCreated() {
    synchronized(this) {
        mHasSurface = true;
        mContextLost = false;
        notif();
    }
  }

  /**
   * Also sets mDone, so losing the surface ends this thread for good.
   */
  public void surfaceDestroyed() 
  {
        synchronized(this) {
            mHasSurface = false;
            notif();
        }
        mDone=true;
  }
  
  public void notif()
  {
    donotify=true;
  }
  
  public void onPause() 
  {
    synchronized(this) {
        mPaused = true;
    }
  }

  public void onResume() {
    synchronized(this) {
        mPaused = false;
        notif();
    }
  }

 
  public void onWindowFocusChanged(boolean hasFocus) {
    synchronized(this) {
        mHasFocus = hasFocus;
        if (mHasFocus) {
            notif();
        }
    }
  }
  
  public void onWindowResize(int w, int h) {
    synchronized(this) {
      mWidth = w;
      mHeight = h;
      mSizeChanged = true;
    }
  }
  
  /**
   * Only sets mDone and returns at once. The loop sees the flag at its next check.
   */
  public void requestExitAndWait()
  {
     synchronized(this) {
           mDone=true;
     }
  }

  public void queueEvent(Runnable r)
  {
    synchronized(this) {
      mEventQueue.add(r);
    }
  }
  
  /**
   * Removes from the front, so events run in the order queueEvent received them.
   */
  private Runnable getEvent()
  {
    synchronized(this) {
      if (mEventQueue.size()>0)
          return mEventQueue.remove(0);
      return null;
    }
  }
}
