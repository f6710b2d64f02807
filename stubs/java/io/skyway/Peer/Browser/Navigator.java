// Stand-in for the SkyWay call SDK (not served): hands out the local media stream of a peer.
package io.skyway.Peer.Browser;

import java.util.ArrayList;
import java.util.List;

import io.skyway.Peer.Peer;

/**
 * Gives local streams for the peer it was initialised with; terminate closes them. The streams
 * carry no media.
 */
public final class Navigator {

    private static Peer peer;
    private static final List<MediaStream> STREAMS = new ArrayList<>();

    private Navigator() {
    }

    public static synchronized void initialize(Peer owner) {
        peer = owner;
    }

    /** A new local stream of the initialised peer, or null before initialize. */
    public static synchronized MediaStream getUserMedia(MediaConstraints constraints) {
        if (peer == null) {
            return null;
        }
        MediaStream stream = new MediaStream(peer.getIdentity(),
                constraints == null ? new MediaConstraints() : constraints);
        STREAMS.add(stream);
        return stream;
    }

    public static synchronized void terminate() {
        for (MediaStream stream : STREAMS) {
            stream.close();
        }
        STREAMS.clear();
        peer = null;
    }
}
