package io.zenlevik.Peer.Browser;

/** Stand-in for the peer SDK's media constraints: the two flags the app sets. */
public class MediaConstraints {
    public boolean videoFlag;
    public boolean audioFlag;
}
