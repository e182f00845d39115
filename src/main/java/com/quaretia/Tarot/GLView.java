/*
 * A SurfaceView that passes surface lifecycle, resize, pause, resume and focus events to a
 * GLThread started in setRenderer. Sensor readings are truncated to ints and handed to native code
 * on the GL thread. The holder and GL wrapper are static, so the GL thread uses whichever view was
 * constructed last. Some methods check that mGLThread exists before setRenderer has run;
 * onWindowFocusChanged, queueEvent, onDetachedFromWindow and requestExitAndWait use it directly.
 */
package com.quaretia.Tarot;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.opengles.GL;

public class GLView extends SurfaceView implements SurfaceHolder.Callback,SensorEventListener {
  private GLThread          mGLThread;
  /**
   * Overwritten by each view's init; GLThread passes it to EglHelper.createSurface.
   */
  public static SurfaceHolder mHolder;

  public interface GLWrapper {
      GL wrap(GL gl);
  }

  /**
   * When set, EglHelper.createSurface wraps every new GL interface with it.
   */
  public static GLWrapper mGLWrapper;
  
  
 
  GLView(Context context) 
  {
    super(context);
    init();
  }

    public GLView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        init();
    }
  
    private void init() 
    {
      mHolder = getHolder();
      mHolder.addCallback(this);
      mHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
    }
    
    public void setGLWrapper(GLWrapper w) 
    {
      mGLWrapper=w;
    }
    
    /**
     * The old thread is only flagged to exit. The new one starts at once but waits on GLThread's
     * shared semaphore until the old one releases it.
     */
    public void setRenderer(Renderer r) 
    { 
        
    	if (mGLThread!= null) mGLThread.requestExitAndWait();
    	mGLThread = new GLThread(r);
    	mGLThread.start();
    }

    

    @Override
    public void surfaceCreated(SurfaceHolder holder) 
    {
        if (mGLThread != null) mGLThread.surfaceCreated();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) 
    {
        if (mGLThread!= null) mGLThread.surfaceDestroyed();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) 
    {
      if (mGLThread!= null) mGLThread.onWindowResize(w,h);
    }

    public void onPause() 
    {
        if (mGLThread!= null) mGLThread.onPause();
    }

    public void onResume() 
    {
        if (mGLThread!= null) mGLThread.onResume();
    }
 
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) 
    {
        super.onWindowFocusChanged(hasFocus);
        mGLThread.onWindowFocusChanged(hasFocus);
    }

   public void queueEvent(Runnable r) 
   {
       mGLThread.queueEvent(r);
   }

   @Override
   protected void onDetachedFromWindow() 
   {
        super.onDetachedFromWindow();
        mGLThread.requestExitAndWait();
   }

   public void requestExitAndWait()
   {
        mGLThread.requestExitAndWait();
   }


   @Override
public void onAccuracyChanged(Sensor sensor, int accuracy) {
}

@Override
public void onSensorChanged(final SensorEvent event) {


	// Float readings are cast to int, dropping the fraction: 9.81 becomes 9 and -0.5 becomes 0.
	final int eventvalues0=(int)event.values[0];
	final int eventvalues1=(int)event.values[1];
	final int eventvalues2=(int)event.values[2];
	
	
	// Readings are dropped until the native library is loaded; otherwise the call is handed to
	// QPlayActivity.runOnGLThread.
	if (Natives.loaded)
		QPlayActivity.runOnGLThread(
          new Runnable(){
           public void run(){
               Natives.onAccelerator(eventvalues0, eventvalues1, eventvalues2);
           }
           }
      );

	
}


}
