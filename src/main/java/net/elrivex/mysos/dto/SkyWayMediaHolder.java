/*
 * Per-peer state for a SkyWay call: peer ID and name, the peer's MediaStream, the Canvas that
 * draws its video, a video flag string that starts as "0", and notification and selection flags.
 * Setters and getters store and return references, except getPeerName, which passes the ID and
 * stored name to SkyWayCallActivity.getPeerName, so it may not return what was set. clone gives a
 * shallow copy.
 */
package net.elrivex.mysos.dto;

import io.skyway.Peer.Browser.Canvas;
import io.skyway.Peer.Browser.MediaStream;

import java.io.Serializable;

import net.elrivex.mysos.activity.SkyWayCallActivity;

public class SkyWayMediaHolder implements Cloneable, Serializable {
	private static final long serialVersionUID = -8237200507163982752L;
	
    //このクライアントに対するPeerのID
    private String peerId;
    /**
     * Raw stored name; read directly only by clone, while getPeerName returns the value worked out
     * by SkyWayCallActivity.
     */
    private String peerName;
    //このクライアントが開いたStream
    private MediaStream stream;
    //video描画用のCanvas
    private Canvas canvas;
    //video許可フラグ
    private String videoEnable = "0";
    //通知フラグ
    private boolean isNotification;
    //選択中か
    private boolean isSelected;

    public String getPeerId() {
        return peerId;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    public String getPeerName() {
        // Returns SkyWayCallActivity's result for this ID and stored name, which may differ from
        // the value passed to setPeerName.
        return SkyWayCallActivity.getPeerName(peerId, peerName);
    }

    public void setPeerName(String peerName) {
        this.peerName = peerName;
    }

    public MediaStream getStream() {
        return stream;
    }

    public void setStream(MediaStream stream) {
        this.stream = stream;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    public String getVideoEnable() {
        return videoEnable;
    }

    public void setVideoEnable(String videoEnable) {
        this.videoEnable = videoEnable;
    }

    public boolean isNotification() {
        return isNotification;
    }

    public void setNotification(boolean isNotification) {
        this.isNotification = isNotification;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    @Override
    public SkyWayMediaHolder clone() throws AssertionError {

        try {
            // Object.clone already copies every field; the setter calls below assign the same
            // values again. stream and canvas stay shared references between the original and the
            // copy.
            SkyWayMediaHolder cloneObj = (SkyWayMediaHolder)super.clone();

            cloneObj.setPeerId(peerId);
            cloneObj.setPeerName(peerName);
            cloneObj.setStream(stream);
            cloneObj.setCanvas(canvas);
            cloneObj.setVideoEnable(videoEnable);
            cloneObj.setNotification(isNotification);
            cloneObj.setSelected(isSelected);

            return cloneObj;
        }catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so Object.clone should not throw this checked
            // exception; it is rethrown unchecked so callers need no try block.
            throw new AssertionError();
        }
    }
}
