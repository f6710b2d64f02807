// Stand-in for the SkyWay call SDK (not served): a media stream that carries no media.
package io.skyway.Peer.Browser;

import java.util.ArrayList;
import java.util.List;

/**
 * The stream of one peer. It keeps which canvases render it, whether its video track is on and
 * which camera it uses; a canvas shows a plain frame while an enabled stream renders to it.
 */
public class MediaStream {

    private final String peerId;
    private final MediaConstraints constraints;
    private final List<Canvas> renderers = new ArrayList<>();
    private boolean videoEnabled = true;
    private boolean closed;

    MediaStream(String peerId, MediaConstraints constraints) {
        this.peerId = peerId;
        this.constraints = constraints;
    }

    public String getPeerId() {
        return peerId;
    }

    public void addVideoRenderer(Canvas canvas, int trackNo) {
        if (closed || canvas == null || renderers.contains(canvas)) {
            return;
        }
        renderers.add(canvas);
        canvas.attach(this);
    }

    public void removeVideoRenderer(Canvas canvas, int trackNo) {
        if (canvas != null && renderers.remove(canvas)) {
            canvas.detach(this);
        }
    }

    public void setEnableVideoTrack(int trackNo, boolean enable) {
        videoEnabled = enable;
        for (Canvas canvas : renderers) {
            canvas.invalidate();
        }
    }

    boolean isVideoEnabled() {
        return videoEnabled && !closed;
    }

    /** Switches between the front and the back camera. */
    public boolean switchCamera() {
        if (closed) {
            return false;
        }
        constraints.cameraPosition = constraints.cameraPosition == MediaConstraints.CameraPositionEnum.FRONT
                ? MediaConstraints.CameraPositionEnum.BACK : MediaConstraints.CameraPositionEnum.FRONT;
        return true;
    }

    /** Stops the stream and detaches it from every canvas. */
    public void close() {
        closed = true;
        for (Canvas canvas : new ArrayList<>(renderers)) {
            removeVideoRenderer(canvas, 0);
        }
    }
}
