// Stand-in for the SkyWay call SDK (not served): a room shared by the peers of this process.
package io.skyway.Peer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One peer's membership of a named room. Joining raises OPEN (the room name) for the newcomer,
 * PEER_JOIN (its peer id) for the others, and STREAM both ways for each member that sends a
 * stream. send hands DATA to the others; close raises CLOSE for the leaver and PEER_LEAVE and
 * REMOVE_STREAM for the others. Streams carry no media.
 */
public class Room {

    public enum RoomEventEnum {
        OPEN,
        CLOSE,
        PEER_JOIN,
        PEER_LEAVE,
        STREAM,
        REMOVE_STREAM,
        DATA
    }

    /** Members of each room of this process, by room name. */
    private static final Map<String, List<Room>> ROOMS = new HashMap<>();

    private final Peer peer;
    private final String name;
    private final RoomOption option;
    private final EventHub<RoomEventEnum> events = new EventHub<>(RoomEventEnum.class);
    private boolean open;

    Room(Peer peer, String name, RoomOption option) {
        this.peer = peer;
        this.name = name;
        this.option = option;
    }

    public void on(RoomEventEnum event, OnCallback callback) {
        events.on(event, callback);
    }

    void join() {
        List<Room> others;
        synchronized (ROOMS) {
            List<Room> members = ROOMS.get(name);
            if (members == null) {
                members = new ArrayList<>();
                ROOMS.put(name, members);
            }
            others = new ArrayList<>(members);
            members.add(this);
            open = true;
        }
        events.fire(RoomEventEnum.OPEN, name);
        for (Room other : others) {
            other.events.fire(RoomEventEnum.PEER_JOIN, peer.getIdentity());
            if (option.stream != null) {
                other.events.fire(RoomEventEnum.STREAM, option.stream);
            }
            if (other.option.stream != null) {
                events.fire(RoomEventEnum.STREAM, other.option.stream);
            }
        }
    }

    /** Sends data to every other member of the room. */
    public boolean send(Object data) {
        if (!open) {
            return false;
        }
        for (Room other : others()) {
            other.events.fire(RoomEventEnum.DATA, new RoomDataMessage(peer.getIdentity(), data));
        }
        return true;
    }

    /** Leaves the room. */
    public void close() {
        List<Room> others;
        synchronized (ROOMS) {
            if (!open) {
                return;
            }
            open = false;
            others = others();
            List<Room> members = ROOMS.get(name);
            members.remove(this);
            if (members.isEmpty()) {
                ROOMS.remove(name);
            }
        }
        for (Room other : others) {
            other.events.fire(RoomEventEnum.PEER_LEAVE, peer.getIdentity());
            if (option.stream != null) {
                other.events.fire(RoomEventEnum.REMOVE_STREAM, option.stream);
            }
        }
        events.fire(RoomEventEnum.CLOSE, name);
    }

    private List<Room> others() {
        synchronized (ROOMS) {
            List<Room> result = new ArrayList<>();
            List<Room> members = ROOMS.get(name);
            if (members != null) {
                for (Room member : members) {
                    if (member != this) {
                        result.add(member);
                    }
                }
            }
            return result;
        }
    }
}
