package io.zenlevik.Peer.Browser;

import io.zenlevik.Peer.Peer;

/**
 * Stand-in for the peer SDK's Navigator (no camera or microphone here): getUserMedia hands out a
 * local MediaStream with no media once initialize has been given a Peer, else null.
 */
public final class Navigator {
    private static Peer peer;

    public static void initialize(Peer p) {
        peer = p;
    }

    public static MediaStream getUserMedia(MediaConstraints constraints) {
        if (peer == null) {
            return null;
        }
        return new MediaStream(peer, 0, false);
    }

    public static void terminate() {
        peer = null;
    }
}
