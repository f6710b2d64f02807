// Stand-in for the SkyWay call SDK (not served): what the local camera stream is asked for.
package io.skyway.Peer.Browser;

/**
 * Camera side and the largest frame size of a local stream.
 */
public class MediaConstraints {

    public enum CameraPositionEnum {
        FRONT,
        BACK
    }

    public CameraPositionEnum cameraPosition = CameraPositionEnum.FRONT;
    public int maxWidth;
    public int maxHeight;
}
