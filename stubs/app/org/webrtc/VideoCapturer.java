package org.webrtc;

/** Stand-in for WebRTC's VideoCapturer (no camera here): the two members MediaStream calls. */
public interface VideoCapturer {
    void stopCapture() throws InterruptedException;

    void dispose();
}
