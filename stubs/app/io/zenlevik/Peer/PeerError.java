package io.zenlevik.Peer;

/** Stand-in for the peer SDK's error payload: the app only prints it. */
public class PeerError {
    private final String message;

    PeerError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
