package org.webrtc;

/** Stand-in for WebRTC's AudioSource (no media here): only the type, which MediaStream names. */
public class AudioSource {
}
