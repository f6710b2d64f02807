// Stand-in for the SkyWay call SDK (not served): a one-to-one call, the object of a Peer CALL event.
package io.skyway.Peer;

/**
 * A direct call from another peer. The app talks through rooms only and places no direct call,
 * so this stand-in never raises CALL; the app only tests an event's object for this type.
 */
public final class MediaConnection {

    private MediaConnection() {
        throw new UnsupportedOperationException("no direct calls in this stand-in");
    }
}
