package org.webrtc;

/** Stand-in for WebRTC's CameraVideoCapturer (no camera here): the camera switch MediaStream calls. */
public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
