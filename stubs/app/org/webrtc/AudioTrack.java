package org.webrtc;

/** Stand-in for WebRTC's AudioTrack (no media here): only the type, which MediaStream names. */
public class AudioTrack {
}
