package com.pelvara.sender;

/**
 * A receiver ("room") found by a Wi-Fi beacon, mDNS, a QR code or a typed IP address. Rooms sort by
 * hostname, ignoring case.
 */
public class RoomInfo implements Comparable<RoomInfo>, Cloneable {
    public String hostname = "";
    public String ip = "";
    public String ssid = "";
    public int color1 = 0;
    public int color2 = 0;
    public int age = 0;
    /** Signal level in dBm from the beacon; -100 until a beacon sets it (shown as "mDNS"). */
    public int level = -100;
    /** Scans in a row that did not find this room. */
    public int missCount = 0;
    public boolean hasMdns = false;
    public boolean isIpConnection = false;

    @Override
    public int compareTo(RoomInfo other) {
        return hostname.compareToIgnoreCase(other.hostname);
    }

    /**
     * A copy of every field. All fields are primitives or Strings, so a shallow copy is a full one.
     */
    @Override
    public RoomInfo clone() {
        try {
            return (RoomInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen: this class is Cloneable.
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "RoomInfo{hostname=" + hostname
                + ", ip=" + ip
                + ", ssid=" + ssid
                + ", color1=" + color1
                + ", color2=" + color2
                + ", age=" + age
                + ", level=" + level
                + ", missCount=" + missCount
                + ", hasMdns=" + hasMdns
                + ", isIpConnection=" + isIpConnection + "}";
    }
}
