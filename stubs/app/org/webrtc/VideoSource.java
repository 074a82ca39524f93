package org.webrtc;

/** Stand-in for WebRTC's VideoSource (no media here): only the type, which MediaStream names. */
public class VideoSource {
}
