// Stand-in for the SkyWay call SDK (not served): a peer that opens with an id and joins rooms
// held in this process.
package io.skyway.Peer;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One participant. It opens with the id it was given (or a generated one) on the main thread
 * after creation, unless another open peer of this process holds the id, which raises ERROR.
 * Rooms are shared by all peers of the process, so two peers joining one room name see each
 * other.
 */
public class Peer {

    public enum PeerEventEnum {
        OPEN,
        CLOSE,
        CALL,
        DISCONNECTED,
        ERROR
    }

    public enum DebugLevelEnum {
        NO_LOGS,
        ONLY_ERROR,
        ERROR_AND_WARNING,
        ALL_LOGS
    }

    /** Open peers of this process by id. */
    private static final Map<String, Peer> OPEN_PEERS = new HashMap<>();

    private final String identity;
    private final EventHub<PeerEventEnum> events = new EventHub<>(PeerEventEnum.class);
    private final List<Room> rooms = new ArrayList<>();
    private boolean disconnected;
    private boolean destroyed;

    public Peer(Context context, String peerId, PeerOption option) {
        this.identity = TextUtils.isEmpty(peerId) ? UUID.randomUUID().toString() : peerId;
        synchronized (OPEN_PEERS) {
            if (OPEN_PEERS.containsKey(identity)) {
                disconnected = true;
                events.fire(PeerEventEnum.ERROR, new PeerError("ID \"" + identity + "\" is taken"));
                return;
            }
            OPEN_PEERS.put(identity, this);
        }
        events.fire(PeerEventEnum.OPEN, identity);
    }

    public void on(PeerEventEnum event, OnCallback callback) {
        events.on(event, callback);
    }

    /** The id this peer opened with. */
    public String getIdentity() {
        return identity;
    }

    /**
     * Joins (or creates) the room of that name. The room reports OPEN once joined.
     */
    public Room joinRoom(String roomName, RoomOption roomOption) {
        if (disconnected || destroyed || TextUtils.isEmpty(roomName)) {
            return null;
        }
        Room room = new Room(this, roomName, roomOption == null ? new RoomOption() : roomOption);
        rooms.add(room);
        room.join();
        return room;
    }

    /** Leaves the signalling server: the id is free again; rooms stay until destroy. */
    public void disconnect() {
        if (disconnected) {
            return;
        }
        disconnected = true;
        release();
        events.fire(PeerEventEnum.DISCONNECTED, identity);
    }

    public boolean isDisconnected() {
        return disconnected;
    }

    /** Leaves every room and closes the peer. */
    public void destroy() {
        if (destroyed) {
            return;
        }
        for (Room room : new ArrayList<>(rooms)) {
            room.close();
        }
        rooms.clear();
        disconnected = true;
        destroyed = true;
        release();
        events.fire(PeerEventEnum.CLOSE, identity);
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    private void release() {
        synchronized (OPEN_PEERS) {
            if (OPEN_PEERS.get(identity) == this) {
                OPEN_PEERS.remove(identity);
            }
        }
    }
}
