package org.webrtc;

/** Stand-in for WebRTC's EglBase (no OpenGL here): a context holder with nothing behind it. */
public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create(Context sharedContext) {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
