package org.webrtc;

/** Stand-in for WebRTC's VideoRenderer (no video here): wraps the callbacks and draws nothing. */
public class VideoRenderer {
    public interface Callbacks {
    }

    public VideoRenderer(Callbacks callbacks) {
    }

    public void dispose() {
    }
}
