// Stand-in for the SkyWay call SDK (not served): the options a Peer is created with.
package io.skyway.Peer;

/**
 * API key, domain and log level of a Peer. The stand-in keeps them; it signs in nowhere.
 */
public class PeerOption {
    public String key;
    public String domain;
    public Peer.DebugLevelEnum debug = Peer.DebugLevelEnum.NO_LOGS;
}
