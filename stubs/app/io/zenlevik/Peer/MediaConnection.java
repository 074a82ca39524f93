package io.zenlevik.Peer;

import io.zenlevik.Peer.Browser.MediaStream;

/**
 * Stand-in for the peer SDK's MediaConnection (no WebRTC here): answer() hands both ends a remote
 * MediaStream with no media (STREAM), close() ends the call on both ends (CLOSE on the other end).
 */
public class MediaConnection extends Connection<MediaConnection.MediaEventEnum> {
    public enum MediaEventEnum { STREAM, CLOSE, ERROR }

    MediaConnection(Peer owner, String remoteId) {
        super(owner, remoteId);
    }

    @Override
    MediaEventEnum closeEvent() {
        return MediaEventEnum.CLOSE;
    }

    /** The other party's peer ID. */
    public String peer() {
        return remoteId;
    }

    public boolean isOpen() {
        return !closed;
    }

    public void answer(MediaStream stream) {
        if (closed || other == null) {
            return;
        }
        fire(MediaEventEnum.STREAM, new MediaStream(owner, 0, null, true));
        other.fire(MediaEventEnum.STREAM, new MediaStream(other.owner, 0, null, true));
    }
}
