// Stand-in for the SkyWay call SDK (not served): the options a room is joined with.
package io.skyway.Peer;

import io.skyway.Peer.Browser.MediaStream;

/**
 * Room mode and the local stream sent to the room. MESH comes first: its ordinal travels in push
 * messages as the room option.
 */
public class RoomOption {

    public enum RoomModeEnum {
        MESH,
        SFU
    }

    public RoomModeEnum mode = RoomModeEnum.MESH;
    public MediaStream stream;
}
