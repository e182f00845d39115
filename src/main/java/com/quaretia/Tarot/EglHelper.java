package com.quaretia.Tarot;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * Owns the EGL display, config, context and window surface. start() opens the display and context,
 * createSurface() binds a window, and finish() tears everything down in reverse order.
 */
public class EglHelper {

    
  EGL10 mEgl;
  EGLDisplay mEglDisplay;
  EGLSurface mEglSurface;
  EGLConfig  mEglConfig;
  EGLContext mEglContext;
  
  /**
   * Called again after finish() when rendering resumes from a pause. configSpec is used only if
   * the preferred chooser finds no config.
   */
  public void start(int[] configSpec)
  {
    mEgl = (EGL10) EGLContext.getEGL();

    mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
    if (mEglDisplay == EGL10.EGL_NO_DISPLAY) {
            throw new RuntimeException("eglGetDisplay failed");
    }
    else System.out.println("eglGetDisplay OK");
    /*
     * Now initialize our EGLDisplay. This will perform an implicit
     * reference count on the connected EGL drivers.
     */
    int[] version = new int[2];
    if (!mEgl.eglInitialize(mEglDisplay, version)) {
            throw new RuntimeException("eglInitialize failed");
    }
    else System.out.println("eglInitialize OK");
    
    // If the preferred chooser returns null, the caller's spec is tried and the first match is
    // taken.
    mEglConfig= new OGLESConfigChooser(8,8,8,8,0,0).chooseConfig(mEgl, mEglDisplay);
    if (mEglConfig == null) {
            EGLConfig[] configs = new EGLConfig[1];
            int[] num_config = new int[1];
            mEgl.eglChooseConfig(mEglDisplay, configSpec, configs, 1,num_config);
            mEglConfig = configs[0];
    }
    /*
     * Create an OpenGL ES context. This must be done only once, an
     * OpenGL context is a somewhat heavy object.
     */

    EGLContextFactory contextFactory = new EGLContextFactory();
    
    {
      mEglContext = contextFactory.createContext(mEgl, mEglDisplay, mEglConfig);
      if (mEglContext == null || mEglContext == EGL10.EGL_NO_CONTEXT) {
        mEglContext=null;
        throwEglException("createContext");
      }
      System.out.println("mEglContext OK");
    }

    // The window surface does not exist yet; createSurface() makes it once the holder has one.
    mEglSurface = null;
    
  }
  

  /**
   * Throw an exception for a failed EGL call, using the current EGL error code.
   * @param function name of called function
   */
  private void throwEglException(String function) {
          throwEglException(function, mEgl.eglGetError());
  }

  /**
   * Throw an exception for a failed EGL call.
   * @param function name of called function
   * @param error error code
   */
  private void throwEglException(String function, int error) {
          // The error code is printed in hex, e.g. 12291 gives "createContext failed: 3003".
          String message = String.format("%s failed: %x", function, error);
          System.out.println("EglHelper : throwEglException tid=" + Thread.currentThread().getId()+" "+message);
          throw new RuntimeException(message);
  }

  /**
   * Create an egl surface for the current SurfaceHolder surface. If a surface
   * already exists, destroy it before creating the new surface.
   *
   * @return a gl interface for the newly created surface
   */
  public GL createSurface(SurfaceHolder holder) {
          /*
           * The window size has changed, so we need to create a new
           * surface.
           */
          if (mEglSurface != null) {

                  /*
                   * Unbind and destroy the old EGL surface, if
                   * there is one.
                   */
                  mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE,
                                  EGL10.EGL_NO_SURFACE,
                                  EGL10.EGL_NO_CONTEXT);
                  mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
          }

          /*
           * Create an EGL surface we can render into.
           */
          mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig,
                          holder, null);

          /*
           * Before we can issue GL commands, we need to make sure
           * the context is current and bound to a surface.
           */
          mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface,
                          mEglContext);

          GL gl = mEglContext.getGL();
          // The wrapper is static and set through GLView.setGLWrapper, so it applies to every
          // surface created here.
          if (GLView.mGLWrapper != null) {
                  gl = GLView.mGLWrapper.wrap(gl);
          }

          return gl;
  }

  /**
   * Display the current render surface.
   * @return false if the context has been lost.
   */
  public boolean swap() {

          mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);

          /*
           * Always check for EGL_CONTEXT_LOST, which means the context
           * and all associated data were lost (For instance because
           * the device went to sleep). We need to sleep until we
           * get a new surface.
           */
          return mEgl.eglGetError() != EGL11.EGL_CONTEXT_LOST;
  }

  /**
   * The surface is unbound before it is destroyed, then the context is destroyed, then the display
   * is terminated. Nulling each field makes a second call a no-op, and start() must run again
   * before createSurface().
   */
  public void finish() {
          if (mEglSurface != null) {
                  mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE,
                                  EGL10.EGL_NO_SURFACE,
                                  EGL10.EGL_NO_CONTEXT);
                  mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
                  mEglSurface = null;
          }
          if (mEglContext != null) {
                  mEgl.eglDestroyContext(mEglDisplay, mEglContext);
                  mEglContext = null;
          }
          if (mEglDisplay != null) {
                  mEgl.eglTerminate(mEglDisplay);
                  mEglDisplay = null;
          }
  }
}
