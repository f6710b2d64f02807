// Stand-in for the SkyWay call SDK (not served): the listener a Peer or Room hands its events to.
package io.skyway.Peer;

/**
 * Receives one event of a Peer or a Room. What object carries depends on the event (a peer id,
 * a room name, a MediaStream, a RoomDataMessage or a PeerError).
 */
public interface OnCallback {
    void onCallback(Object object);
}
