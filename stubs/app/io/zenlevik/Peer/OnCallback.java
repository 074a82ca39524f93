package io.zenlevik.Peer;

/** Stand-in for the peer SDK's event callback (the SDK can't be had here). */
public interface OnCallback {
    void onCallback(Object object);
}
