// Stand-in for the SkyWay call SDK (not served): the object of a Room DATA event.
package io.skyway.Peer;

/**
 * Data one member sent to the room: src is the sender's peer id.
 */
public class RoomDataMessage {
    public String src;
    public Object data;

    RoomDataMessage(String src, Object data) {
        this.src = src;
        this.data = data;
    }
}
