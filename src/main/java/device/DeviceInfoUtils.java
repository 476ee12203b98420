/*
 * Reads two device facts: the visible window frame of an activity and the GPU renderer string. The
 * GPU read builds a throwaway EGL setup of display, config, ES 2 context and 1x1 pbuffer. It makes
 * that setup current so GL can be queried, then tears it down in nested finally blocks, in reverse
 * order, even when a step throws.
 */
package device;

import android.app.Activity;
import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

public final class DeviceInfoUtils {

    private DeviceInfoUtils() {
    }

    /**
     * The part of the screen that the activity's window shows.
     */
    public static Rect getWindowRect(Activity activity) {
        Rect rect = new Rect();
        // The visible frame leaves out areas covered by system bars or windows above, such as a
        // soft keyboard.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect;
    }

    /**
     * The GL renderer's name, read through a 1x1 offscreen GLES 2 context; throws when there is no
     * GL to ask.
     */
    public static String getGpuInfo() {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The offsets 0 and 1 put the major version in version[0] and the minor in version[1].
        if (display == null || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new IllegalStateException("no EGL display");
        }
        try {
            // Asks for a config that is ES 2 renderable and supports pbuffers. EGL_NONE ends the
            // list.
            int[] attribs = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // The call can succeed yet match nothing, so count[0] is checked too.
            if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) || count[0] == 0) {
                throw new IllegalStateException("no EGL config");
            }
            EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            try {
                // glGetString needs a context current on this thread. Without one it returns null.
                EGL14.eglMakeCurrent(display, surface, surface, context);
                String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
                if (renderer == null) {
                    throw new IllegalStateException("no GL renderer");
                }
                return renderer;
            } finally {
                // Unbinds before destroying so neither surface nor context is current when freed.
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(display, surface);
                EGL14.eglDestroyContext(display, context);
            }
        } finally {
            // Runs after the inner cleanup and releases the display whether or not the query
            // succeeded.
            EGL14.eglTerminate(display);
        }
    }
}
