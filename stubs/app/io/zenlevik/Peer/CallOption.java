package io.zenlevik.Peer;

/** Stand-in for the peer SDK's call options: the app sets none. */
public class CallOption {
}
