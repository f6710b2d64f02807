// Stand-in for the SkyWay call SDK (not served): the object of a Peer ERROR event.
package io.skyway.Peer;

/**
 * Says why a peer could not open.
 */
public class PeerError {

    private final String message;

    PeerError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
