/*
 * Renders GL frames into a TextureView on a dedicated thread, in the manner of GLSurfaceView. The
 * public setters and the SurfaceTexture callbacks write state into the GLThread under one lock and
 * wake it. The thread's loop picks one action per pass (exit, run a queued event, drop the EGL
 * surface, or draw) and does the EGL and Renderer work outside the lock. setRenderer must come
 * before setRenderMode, requestRender, queueEvent and the surface callbacks, since glThread is
 * null until then. Detaching stops the thread and waits for it to end, and reattaching builds a
 * new thread with the same render mode.
 */
package com.sylelia.writeview.ui.writing;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.TextureView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A TextureView that renders the way GLSurfaceView does. setRenderer starts a thread of its own,
 * which holds an EGL14 context, makes a window surface on the view's SurfaceTexture once it is
 * available, and drives the Renderer there: onSurfaceCreated for each new context,
 * onSurfaceChanged for each new size, onDrawFrame for each frame, onSurfaceDestroyed when the
 * SurfaceTexture goes. Frames are drawn continuously or, in RENDERMODE_WHEN_DIRTY, on
 * requestRender; queueEvent runs code on that thread.
 * <p>
 * Being on EGL14, there is no GL10 or EGL10 config to hand over: the Renderer receives null for
 * both and calls GLES20 directly.
 * <p>
 * When the SurfaceTexture is destroyed the EGL surface goes too, and the context with it unless
 * setPreserveEGLContextOnPause(true) was called. The thread ends when the view leaves the window
 * and starts again if it comes back.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Read only by createContext, so a change takes effect at the next context the thread makes. A
     * value of 2 or more selects an ES2 renderable config, and the number is also passed as
     * EGL_CONTEXT_CLIENT_VERSION.
     */
    private int eglContextClientVersion = 1;
    /**
     * Red, green, blue, alpha, depth and stencil bits, in the order createContext indexes them.
     * The default asks for RGB888 with a 16-bit depth buffer and no alpha or stencil.
     */
    private int[] configSizes = {8, 8, 8, 0, 16, 0};
    /**
     * Volatile because the UI thread writes it and the render thread reads it outside the lock
     * when it drops a surface.
     */
    private volatile boolean preserveEGLContextOnPause;
    private Renderer renderer;
    private GLThread glThread;
    /**
     * Tells onAttachedToWindow that the view is returning after a detach. On the first attach no
     * new thread is needed, because setRenderer already started one.
     */
    private boolean detached;

    public GLTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);

        void onSurfaceDestroyed();
    }

    public void setEGLContextClientVersion(int version) {
        eglContextClientVersion = version;
    }

    public void setEGLConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
        configSizes = new int[]{redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize};
    }

    public void setPreserveEGLContextOnPause(boolean preserveOnPause) {
        preserveEGLContextOnPause = preserveOnPause;
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
        // The thread starts at once and waits on its lock until a SurfaceTexture with a non-zero
        // size arrives.
        glThread = new GLThread();
        glThread.start();
    }

    /**
     * GLSurfaceView.RENDERMODE_WHEN_DIRTY (0) or RENDERMODE_CONTINUOUSLY (1).
     */
    public void setRenderMode(int renderMode) {
        glThread.setRenderMode(renderMode);
    }

    public void requestRender() {
        glThread.requestRender();
    }

    public void queueEvent(Runnable r) {
        glThread.queueEvent(r);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (detached && renderer != null) {
            // A finished Thread cannot be restarted, so a fresh GLThread is made, and copying
            // renderMode keeps a RENDERMODE_WHEN_DIRTY choice. The new thread has no surface or
            // size yet, so it waits for the next onSurfaceTextureAvailable.
            int renderMode = glThread.renderMode;
            glThread = new GLThread();
            glThread.renderMode = renderMode;
            glThread.start();
        }
        detached = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        if (glThread != null) {
            // Blocks the UI thread until the finally block in run has released the EGL surface and
            // context.
            glThread.requestExitAndWait();
        }
        detached = true;
        super.onDetachedFromWindow();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Hands over the surface and size, and the thread makes the EGL surface on its next pass.
        // Setting sizeChanged makes the first frame call onSurfaceChanged.
        glThread.surfaceCreated(surface, width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Only flags the new size. The thread calls onSurfaceChanged before its next frame, and it
        // draws that frame even in RENDERMODE_WHEN_DIRTY because sizeChanged counts as a reason to
        // draw.
        glThread.surfaceChanged(width, height);
    }

    /**
     * Returns once the render thread has let go of the surface, so the SurfaceTexture can be
     * released.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        glThread.surfaceDestroyed();
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private class GLThread extends Thread {

        /**
         * Guards every field above the EGL handles, which are touched only on the render thread.
         */
        private final Object lock = new Object();
        /**
         * Events run in the order they were queued, one per pass and ahead of any drawing, so a
         * burst of events delays the next frame.
         */
        private final ArrayList<Runnable> eventQueue = new ArrayList<>();
        private SurfaceTexture surfaceTexture;
        /**
         * A width or height of zero keeps the thread from making a surface or drawing.
         */
        private int width;
        private int height;
        private boolean sizeChanged;
        private boolean renderRequested;
        private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
        private boolean exitRequested;
        // Set under the lock as soon as the thread decides to make an EGL surface, and cleared once
        // it is gone.
        private boolean hasEglSurface;

        private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
        private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
        private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
        private android.opengl.EGLConfig eglConfig;

        GLThread() {
            super("GLTextureView");
        }

        @Override
        public void run() {
            // guardedRun returns normally on exit, and an InterruptedException from lock.wait also
            // ends the thread quietly. A RuntimeException from EGL setup is not caught, but
            // finally still frees whatever surface and context exist.
            try {
                guardedRun();
            } catch (InterruptedException ignored) {
            } finally {
                destroySurface();
                destroyContext();
                // Clearing hasEglSurface and notifying wakes any surfaceDestroyed caller, which
                // would otherwise wait on a thread that has ended.
                synchronized (lock) {
                    hasEglSurface = false;
                    lock.notifyAll();
                }
            }
        }

        private void guardedRun() throws InterruptedException {
            while (true) {
                Runnable event = null;
                SurfaceTexture newSurface = null;
                boolean exit = false;
                boolean dropSurface = false;
                boolean changed = false;
                int w = 0;
                int h = 0;
                // Chooses exactly one action under the lock, in priority order: exit, a queued
                // event, dropping a surface whose SurfaceTexture is gone, then drawing; otherwise
                // it waits. For example, in RENDERMODE_WHEN_DIRTY with a surface made and no size
                // change, it draws only after requestRender sets renderRequested.
                synchronized (lock) {
                    while (true) {
                        if (exitRequested) {
                            exit = true;
                            break;
                        }
                        if (!eventQueue.isEmpty()) {
                            event = eventQueue.remove(0);
                            break;
                        }
                        if (hasEglSurface && surfaceTexture == null) {
                            dropSurface = true;
                            break;
                        }
                        if (surfaceTexture != null && width > 0 && height > 0 && (!hasEglSurface || sizeChanged
                                || renderRequested || renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY)) {
                            // Setting hasEglSurface here, before the surface exists, makes a
                            // surfaceDestroyed call that arrives during creation wait until the
                            // next pass drops the surface.
                            if (!hasEglSurface) {
                                newSurface = surfaceTexture;
                                hasEglSurface = true;
                            }
                            changed = sizeChanged;
                            w = width;
                            h = height;
                            sizeChanged = false;
                            renderRequested = false;
                            break;
                        }
                        lock.wait();
                    }
                }

                if (exit) {
                    // onSurfaceDestroyed is called only if a surface was made. The finally block
                    // in run then destroys both surface and context, whatever
                    // preserveEGLContextOnPause says.
                    if (eglSurface != EGL14.EGL_NO_SURFACE) {
                        renderer.onSurfaceDestroyed();
                    }
                    return;
                }
                if (event != null) {
                    event.run();
                    continue;
                }
                if (dropSurface) {
                    // Called while the surface is still current, so the renderer can free its GL
                    // objects before destroySurface unbinds them.
                    renderer.onSurfaceDestroyed();
                    destroySurface();
                    if (!preserveEGLContextOnPause) {
                        destroyContext();
                    }
                    // Clearing hasEglSurface is what releases the UI thread waiting in
                    // surfaceDestroyed.
                    synchronized (lock) {
                        hasEglSurface = false;
                        lock.notifyAll();
                    }
                    continue;
                }
                if (newSurface != null) {
                    // With a preserved context, only a new window surface is made and
                    // onSurfaceCreated is skipped, so GL objects the renderer made earlier stay
                    // valid.
                    boolean newContext = eglContext == EGL14.EGL_NO_CONTEXT;
                    if (newContext) {
                        createContext();
                    }
                    createSurface(newSurface);
                    if (newContext) {
                        renderer.onSurfaceCreated(null, null);
                    }
                }
                // changed is also true for the first frame on a new SurfaceTexture, because
                // surfaceCreated sets sizeChanged.
                if (changed) {
                    renderer.onSurfaceChanged(null, w, h);
                }
                renderer.onDrawFrame(null);
                // One frame per pass. In RENDERMODE_CONTINUOUSLY the loop goes straight on to the
                // next frame without waiting on the lock.
                EGL14.eglSwapBuffers(eglDisplay, eglSurface);
            }
        }

        private void createContext() {
            eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            // version[0] and version[1] receive the EGL major and minor version, which are not
            // used afterwards.
            if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
                throw new RuntimeException("eglInitialize failed: " + EGL14.eglGetError());
            }
            int[] attributes = {
                    EGL14.EGL_RED_SIZE, configSizes[0],
                    EGL14.EGL_GREEN_SIZE, configSizes[1],
                    EGL14.EGL_BLUE_SIZE, configSizes[2],
                    EGL14.EGL_ALPHA_SIZE, configSizes[3],
                    EGL14.EGL_DEPTH_SIZE, configSizes[4],
                    EGL14.EGL_STENCIL_SIZE, configSizes[5],
                    EGL14.EGL_RENDERABLE_TYPE,
                    eglContextClientVersion >= 2 ? EGL14.EGL_OPENGL_ES2_BIT : EGL14.EGL_OPENGL_ES_BIT,
                    EGL14.EGL_NONE};
            android.opengl.EGLConfig[] configs = new android.opengl.EGLConfig[1];
            int[] numConfigs = new int[1];
            // Asks for at most one matching config, so the first one EGL reports is used, and zero
            // matches counts as a failure.
            if (!EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] == 0) {
                throw new RuntimeException("eglChooseConfig failed: " + EGL14.eglGetError());
            }
            eglConfig = configs[0];
            int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, eglContextClientVersion, EGL14.EGL_NONE};
            eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
            // Resetting to EGL_NO_CONTEXT makes destroyContext in the finally block of run skip
            // the failed handle.
            if (eglContext == null || eglContext == EGL14.EGL_NO_CONTEXT) {
                eglContext = EGL14.EGL_NO_CONTEXT;
                throw new RuntimeException("eglCreateContext failed: " + EGL14.eglGetError());
            }
        }

        private void createSurface(SurfaceTexture surface) {
            eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, new int[]{EGL14.EGL_NONE}, 0);
            if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
                // The same reset makes destroySurface skip the failed handle as the thread
                // unwinds.
                eglSurface = EGL14.EGL_NO_SURFACE;
                throw new RuntimeException("eglCreateWindowSurface failed: " + EGL14.eglGetError());
            }
            if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                throw new RuntimeException("eglMakeCurrent failed: " + EGL14.eglGetError());
            }
        }

        private void destroySurface() {
            if (eglSurface != EGL14.EGL_NO_SURFACE) {
                // The surface is unbound from the current thread before it is destroyed.
                EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
                eglSurface = EGL14.EGL_NO_SURFACE;
            }
        }

        private void destroyContext() {
            if (eglContext != EGL14.EGL_NO_CONTEXT) {
                // The display is terminated together with the context, so the next createContext
                // starts again from eglGetDisplay and eglInitialize.
                EGL14.eglDestroyContext(eglDisplay, eglContext);
                EGL14.eglTerminate(eglDisplay);
                eglContext = EGL14.EGL_NO_CONTEXT;
                eglDisplay = EGL14.EGL_NO_DISPLAY;
            }
        }

        /**
         * Waking the thread lets a switch to RENDERMODE_CONTINUOUSLY start drawing at once.
         */
        void setRenderMode(int renderMode) {
            synchronized (lock) {
                this.renderMode = renderMode;
                lock.notifyAll();
            }
        }

        void requestRender() {
            synchronized (lock) {
                // A flag rather than a count, so several requests before the next pass merge into
                // one frame.
                renderRequested = true;
                lock.notifyAll();
            }
        }

        void queueEvent(Runnable r) {
            synchronized (lock) {
                eventQueue.add(r);
                lock.notifyAll();
            }
        }

        void surfaceCreated(SurfaceTexture surface, int width, int height) {
            synchronized (lock) {
                surfaceTexture = surface;
                this.width = width;
                this.height = height;
                sizeChanged = true;
                lock.notifyAll();
            }
        }

        void surfaceChanged(int width, int height) {
            synchronized (lock) {
                this.width = width;
                this.height = height;
                sizeChanged = true;
                lock.notifyAll();
            }
        }

        void surfaceDestroyed() {
            synchronized (lock) {
                // With surfaceTexture null, the thread's next pass takes the drop branch, which
                // ends by clearing hasEglSurface. If no EGL surface was ever made, the loop below
                // ends at once.
                surfaceTexture = null;
                lock.notifyAll();
                while (hasEglSurface) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }

        void requestExitAndWait() {
            synchronized (lock) {
                exitRequested = true;
                lock.notifyAll();
            }
            try {
                // join waits for the finally block in run, so the EGL surface and context are gone
                // when this returns. The exit request outranks queued events, which are never run.
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}

