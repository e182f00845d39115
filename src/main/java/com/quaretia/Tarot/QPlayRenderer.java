/*
 * Drives a native game library from GL callbacks. Each drawFrame call loads and starts the library
 * once it has been downloaded, passing the locale, paths, display size, density and launch URI,
 * then runs one native loop step. The size recorded by sizeChanged is what start-up receives.
 * Natives.loaded is the shared flag that guards both the one-time start and texture reloads.
 */
package com.quaretia.Tarot;

import android.content.Intent;
import android.os.Build;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;

public class QPlayRenderer implements Renderer
{
	private QPlayActivity mContext;
	private int mDisplayWidth, mDisplayHeight;
	private String mAppPath, mDataPath;

	public QPlayRenderer(QPlayActivity context, int displayWidth, int displayHeight, String appPath, String dataPath)
	{
		mContext = context;
		mDisplayWidth = displayWidth;
		mDisplayHeight = displayHeight;
		mAppPath = appPath;
		mDataPath = dataPath;
	}

	public int [] getConfigSpec()
	{
        // Attribute/value pairs ended by EGL_NONE: at least a 1-bit depth buffer and
        // renderable-type mask 1.
        return new int [] { EGL10.EGL_DEPTH_SIZE, 1, EGL10.EGL_RENDERABLE_TYPE, 1, EGL10.EGL_NONE };
	}

	public void surfaceCreated(GL10 gl)
	{
		gl.glDisable(GL10.GL_DITHER);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glClearColor(0.5f, 0.5f, 0.5f, 1.0f);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		// Textures are reloaded only once native code has started; on the first surface creation
		// the library is not loaded yet.
		if (Natives.loaded) Natives.onReloadTextures();
	}

	public void sizeChanged(GL10 gl, int width, int height)
	{
		gl.glViewport(0, 0, width, height);
		// The stored size is only used by QPlayMain at start-up; later changes are not forwarded
		// from here.
		mDisplayWidth = width;
		mDisplayHeight = height;
	}

	public boolean drawFrame(GL10 gl)
	{
		// The native step runs first, so the loop still advances while paused; pausing only turns
		// the result false.
		return runLibrary(gl) && !mContext.mPaused;
	}

	private boolean runLibrary(GL10 gl)
	{
		loadLibrary();
		// Until Natives.downloaded is set nothing loads, so every frame returns false.
		if (!Natives.loaded) return false;
		return Natives.QPlayLoop() == 1;
	}

	private void loadLibrary()
	{
		// loaded is set only after QPlayMain returns, so this start-up sequence runs once.
		if (Natives.downloaded && !Natives.loaded)
      	{
        	System.loadLibrary("qplay");
              
			DisplayMetrics displayMetrics = new DisplayMetrics(); 
			mContext.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			
			// Use the first external files dir, falling back to the second one if the first is unavailable
			String externaldirectory="";
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
			{  
				File[] loc=mContext.getExternalFilesDirs(null); if ((loc.length>0) && (loc[0]!=null)) externaldirectory=loc[0].getAbsolutePath(); else if ((loc.length>1) && (loc[1]!=null)) externaldirectory=loc[1].getAbsolutePath();
			}
			else { File[] loc= ContextCompat.getExternalFilesDirs(mContext, null); if ((loc!=null) && (loc.length>0) && (loc[0]!=null)) externaldirectory=loc[0].getAbsolutePath(); else if ((loc.length>1) && (loc[1]!=null)) externaldirectory=loc[1].getAbsolutePath(); } 
			
			System.out.println("--- directories: problem: internalstorage string is empty");
			
			Intent intent = mContext.getIntent();
			String initialIntentAsString="";
			// Only an intent with both a scheme and a data URI is forwarded; otherwise the native
			// side gets an empty string.
			if (intent!=null) if ((intent.getScheme()!=null)) if ((intent.getData()!=null)) initialIntentAsString=intent.getData().toString();
     
			Natives.QPlayMain( Locale.getDefault().getLanguage(), mAppPath, mDataPath, externaldirectory, mDisplayWidth, mDisplayHeight, displayMetrics.densityDpi, displayMetrics.xdpi, displayMetrics.ydpi, displayMetrics.scaledDensity, initialIntentAsString );
			Natives.loaded = true;
         
			// Registration happens after the native main has started and loaded is already true.
			mContext.onRegisterScriptFunctions();
		} 
	}
}
