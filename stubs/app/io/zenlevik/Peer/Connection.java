package io.zenlevik.Peer;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in part of the peer SDK: what MediaConnection and DataConnection share. One end of a pair
 * owned by a Peer; close() on either end closes both and fires CLOSE on the other end only.
 */
abstract class Connection<E extends Enum<E>> {
    final Peer owner;
    final String remoteId;
    Connection<E> other;
    boolean closed;
    private final Map<E, OnCallback> callbacks = new HashMap<>();

    Connection(Peer owner, String remoteId) {
        this.owner = owner;
        this.remoteId = remoteId;
        owner.connections.add(this);
    }

    /** A null callback removes the handler. */
    public void on(E event, OnCallback callback) {
        if (callback == null) {
            callbacks.remove(event);
        } else {
            callbacks.put(event, callback);
        }
    }

    /** Posted to the main looper; the handler is looked up when the event is delivered. */
    void fire(final E event, final Object payload) {
        Peer.post(new Runnable() {
            public void run() {
                OnCallback callback = callbacks.get(event);
                if (callback != null) {
                    callback.onCallback(payload);
                }
            }
        });
    }

    abstract E closeEvent();

    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (other != null && !other.closed) {
            other.closed = true;
            other.fire(other.closeEvent(), null);
        }
    }
}
