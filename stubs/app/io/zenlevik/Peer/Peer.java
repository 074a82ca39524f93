package io.zenlevik.Peer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.zenlevik.Peer.Browser.MediaStream;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.webrtc.ContextUtils;
import org.webrtc.EglBase;

/**
 * Stand-in for the peer SDK's Peer (its signalling server and WebRTC can't be had here): Peers
 * opened in one process find each other by id. Every event is posted to the main looper, so it
 * arrives after the call that set it up has returned; on the callee CALL comes before CONNECTION.
 */
public class Peer {
    public enum PeerEventEnum { OPEN, CALL, CONNECTION, CLOSE, DISCONNECTED, ERROR }

    // 同じプロセスで開いているPeer
    private static final Map<String, Peer> peers = new LinkedHashMap<>();

    private final String id;
    private final Map<PeerEventEnum, OnCallback> callbacks = new EnumMap<>(PeerEventEnum.class);
    final List<Connection<?>> connections = new ArrayList<>();
    private boolean disconnected, destroyed;
    private EglBase localEglBase, remoteEglBase;

    public Peer(Context context, String peerId, PeerOption option) {
        Context app = context.getApplicationContext();
        id = peerId;
        synchronized (peers) {
            // 新しいアプリ (プロセス) なら、前のアプリのPeerはもういない
            if (ContextUtils.getApplicationContext() != app) {
                peers.clear();
            }
            ContextUtils.initialize(app);
            peers.put(id, this);
        }
        fire(PeerEventEnum.OPEN, id);
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private void fire(final PeerEventEnum event, final Object payload) {
        post(new Runnable() {
            public void run() {
                deliver(event, payload);
            }
        });
    }

    private void deliver(PeerEventEnum event, Object payload) {
        OnCallback callback = callbacks.get(event);
        if (callback != null) {
            callback.onCallback(payload);
        }
    }

    /** A null callback removes the handler. */
    public void on(PeerEventEnum event, OnCallback callback) {
        if (callback == null) {
            callbacks.remove(event);
        } else {
            callbacks.put(event, callback);
        }
    }

    /** A JSONArray of the ids of all open Peers, this one included. */
    public void listAllPeers(final OnCallback callback) {
        final JSONArray list;
        synchronized (peers) {
            list = new JSONArray(peers.keySet());
        }
        post(new Runnable() {
            public void run() {
                callback.onCallback(list);
            }
        });
    }

    private Peer find(String peerId) {
        synchronized (peers) {
            Peer peer = peers.get(peerId);
            if (peer == null) {
                fire(PeerEventEnum.ERROR, new PeerError("peer-unavailable: " + peerId));
            }
            return peer;
        }
    }

    public MediaConnection call(String peerId, MediaStream stream, CallOption option) {
        MediaConnection local = new MediaConnection(this, peerId);
        Peer remote = find(peerId);
        if (remote != null) {
            local.other = new MediaConnection(remote, id);
            local.other.other = local;
            remote.fire(PeerEventEnum.CALL, local.other);
        }
        return local;
    }

    public DataConnection connect(String peerId) {
        final DataConnection local = new DataConnection(this, peerId);
        final Peer remote = find(peerId);
        if (remote != null) {
            final DataConnection other = new DataConnection(remote, id);
            local.other = other;
            other.other = local;
            // CONNECTION on the callee, then OPEN on both ends once that handler has returned
            post(new Runnable() {
                public void run() {
                    remote.deliver(PeerEventEnum.CONNECTION, other);
                    local.open();
                    other.open();
                }
            });
        }
        return local;
    }

    public boolean isDisconnected() {
        return disconnected;
    }

    /** Leaves the signalling: other Peers no longer find this one. */
    public void disconnect() {
        synchronized (peers) {
            if (peers.get(id) == this) {
                peers.remove(id);
            }
        }
        disconnected = true;
        fire(PeerEventEnum.DISCONNECTED, null);
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /** Closes every connection of this Peer (the other ends get CLOSE) and disconnects. */
    public void destroy() {
        if (!disconnected) {
            disconnect();
        }
        for (Connection<?> connection : connections) {
            connection.close();
        }
        destroyed = true;
        fire(PeerEventEnum.CLOSE, null);
    }

    public EglBase getLocalEglBase() {
        if (localEglBase == null) {
            localEglBase = EglBase.create(null);
        }
        return localEglBase;
    }

    public EglBase getRemoteEglbase() {
        if (remoteEglBase == null) {
            remoteEglBase = EglBase.create(null);
        }
        return remoteEglBase;
    }
}
