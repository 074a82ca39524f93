package io.zenlevik.Peer;

/**
 * Stand-in for the peer SDK's DataConnection (no WebRTC here): OPEN on both ends, send() gives DATA
 * on the other end only, close() gives CLOSE on the other end.
 */
public class DataConnection extends Connection<DataConnection.DataEventEnum> {
    public enum DataEventEnum { OPEN, CLOSE, ERROR, DATA }

    private boolean open;

    DataConnection(Peer owner, String remoteId) {
        super(owner, remoteId);
    }

    @Override
    DataEventEnum closeEvent() {
        return DataEventEnum.CLOSE;
    }

    void open() {
        if (!closed) {
            open = true;
            fire(DataEventEnum.OPEN, null);
        }
    }

    public boolean isOpen() {
        return open && !closed;
    }

    public void send(Object data) {
        if (isOpen()) {
            other.fire(DataEventEnum.DATA, data);
        }
    }
}
