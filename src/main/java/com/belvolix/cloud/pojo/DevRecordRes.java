/*
 * Holds the details needed to reach a recorded resource: a resource URI, stream-server addresses
 * for LAN and WAN in IPv4 and IPv6 forms, a port for each network, and an access token. The
 * accessors store and return values unchanged, and no method here chooses between LAN and WAN or
 * between address families.
 */
package com.belvolix.cloud.pojo;

public class DevRecordRes {
    private String resourceuri;
    /**
     * The LAN address comes in two forms, with the IPv6 one in its own field. Either may be null,
     * so callers must pick one that is set.
     */
    private String streamserverip_lan;
    private String streamserverip_lan_v6;
    /**
     * A primitive int, so 0 means either unset or an explicit 0; nothing here checks the port
     * range.
     */
    private int streamserverport_lan;
    /**
     * WAN counterparts of the LAN fields, with the same rules for null strings and a 0 port.
     */
    private String streamserverip_wan;
    private String streamserverip_wan_v6;
    private int streamserverport_wan;
    /**
     * Kept as a plain string and returned as is; it is not masked in any output, so take care
     * where it is printed.
     */
    private String streamserveraccesstoken;

    public String getResourceuri() {
        return resourceuri;
    }

    public void setResourceuri(String resourceuri) {
        this.resourceuri = resourceuri;
    }

    public String getStreamserverip_lan() {
        return streamserverip_lan;
    }

    public void setStreamserverip_lan(String streamserverip_lan) {
        this.streamserverip_lan = streamserverip_lan;
    }

    public String getStreamserverip_lan_v6() {
        return streamserverip_lan_v6;
    }

    public void setStreamserverip_lan_v6(String streamserverip_lan_v6) {
        this.streamserverip_lan_v6 = streamserverip_lan_v6;
    }

    /**
     * Returns the port as stored, which needs pairing with one of the two LAN address fields.
     */
    public int getStreamserverport_lan() {
        return streamserverport_lan;
    }

    public void setStreamserverport_lan(int streamserverport_lan) {
        this.streamserverport_lan = streamserverport_lan;
    }

    public String getStreamserverip_wan() {
        return streamserverip_wan;
    }

    public void setStreamserverip_wan(String streamserverip_wan) {
        this.streamserverip_wan = streamserverip_wan;
    }

    public String getStreamserverip_wan_v6() {
        return streamserverip_wan_v6;
    }

    public void setStreamserverip_wan_v6(String streamserverip_wan_v6) {
        this.streamserverip_wan_v6 = streamserverip_wan_v6;
    }

    public int getStreamserverport_wan() {
        return streamserverport_wan;
    }

    public void setStreamserverport_wan(int streamserverport_wan) {
        this.streamserverport_wan = streamserverport_wan;
    }

    public String getStreamserveraccesstoken() {
        return streamserveraccesstoken;
    }

    public void setStreamserveraccesstoken(String streamserveraccesstoken) {
        this.streamserveraccesstoken = streamserveraccesstoken;
    }
}
