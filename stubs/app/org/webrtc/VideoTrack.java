package org.webrtc;

/** Stand-in for WebRTC's VideoTrack (no media here): only the type, which MediaStream names. */
public class VideoTrack {
}
