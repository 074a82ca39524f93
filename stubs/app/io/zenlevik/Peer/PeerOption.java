package io.zenlevik.Peer;

/** Stand-in for the peer SDK's Peer options: the two fields the app sets (unused by the in-process signalling). */
public class PeerOption {
    public String key;
    public String domain;
}
