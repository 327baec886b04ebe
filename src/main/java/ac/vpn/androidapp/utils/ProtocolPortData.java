/*
 * Keeps an OpenVPN type, a UDP-or-TCP flag and a port as mutable state, built through Builder and
 * then filled in. setOpenVpnType overwrites both the protocol and the port with the type's default
 * entry from StaticData, so set them after the type. A port of 0 means none is chosen. It is
 * parceled as three ints, with -1 standing for no type.
 */
package ac.vpn.androidapp.utils;

import ac.vpn.androidapp.utils.openvpntype.OpenVpnType;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;
import java.util.Objects;

/** The OpenVPN type, protocol and port that the TV protocol/port step edits. */
public class ProtocolPortData implements Parcelable, Cloneable {

    private OpenVpnType openVpnType;
    private boolean useUdp;
    private int port;

    private ProtocolPortData(OpenVpnType openVpnType, boolean useUdp, int port) {
        this.openVpnType = openVpnType;
        this.useUdp = useUdp;
        this.port = port;
    }

    /** The default type with its default protocol and port. */
    public static ProtocolPortData getDefault(Context context) {
        // Builder gives no type, UDP and port 0; setOpenVpnType then fills in the type's default
        // protocol and port.
        ProtocolPortData data = new Builder().build();
        data.setOpenVpnType(context, CommonUtilities.getDefaultOpenVpnType());
        return data;
    }

    public OpenVpnType getOpenVpnType() {
        return openVpnType;
    }

    /** Changes the type, and moves to its default protocol and port: the ports differ per type. */
    public void setOpenVpnType(Context context, OpenVpnType openVpnType) {
        // The entry is fetched before any field changes, so a lookup that throws leaves the object
        // as it was. The key is matched case-insensitively, so "UDP" and "udp" both select UDP.
        Map.Entry<String, Integer> entry = StaticData.getInstance().loadConfiguration(openVpnType).getDefaultProtocolPortEntry(context);
        this.openVpnType = openVpnType;
        useUdp = entry.getKey().equalsIgnoreCase("udp");
        port = entry.getValue();
    }

    public boolean useUdp() {
        return useUdp;
    }

    public void setUseUdp(boolean useUdp) {
        this.useUdp = useUdp;
    }

    /** The chosen port, or the type's default one when none is chosen. */
    public int getPort(Context context) {
        // A port above 0 wins. With no type, the raw value is returned, even 0, because nothing
        // can be looked up. A zero or negative port with a type falls back to the type's default.
        if (port > 0 || openVpnType == null) {
            return port;
        }
        return StaticData.getInstance().loadConfiguration(openVpnType).getDefaultProtocolPortEntry(context).getValue();
    }

    public void setPort(int port) {
        this.port = port;
    }

    /** The protocol as the protocol/port list names it. */
    public String getProtocolString() {
        return useUdp ? "UDP" : "TCP";
    }

    public boolean isValid() {
        // Valid means a type and a port in 1..65535. The protocol is a boolean, so it needs no
        // check.
        return openVpnType != null && port > 0 && port <= 65535;
    }

    public void clear() {
        openVpnType = null;
        // UDP stays on, as in Builder, so a cleared object equals a fresh build().
        useUdp = true;
        port = 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ProtocolPortData)) {
            return false;
        }
        ProtocolPortData other = (ProtocolPortData) o;
        return openVpnType == other.openVpnType && useUdp == other.useUdp && port == other.port;
    }

    @Override
    public int hashCode() {
        return Objects.hash(openVpnType, useUdp, port);
    }

    @Override
    public ProtocolPortData clone() throws CloneNotSupportedException {
        return (ProtocolPortData) super.clone();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // No type has id -1, so findById returns null for it and a missing type survives the round
        // trip.
        dest.writeInt(openVpnType != null ? openVpnType.getId() : -1);
        dest.writeInt(useUdp ? 1 : 0);
        dest.writeInt(port);
    }

    public static final Creator<ProtocolPortData> CREATOR = new Creator<ProtocolPortData>() {
        @Override
        public ProtocolPortData createFromParcel(Parcel in) {
            // Arguments are read left to right, matching the write order of type, protocol, port.
            return new ProtocolPortData(OpenVpnType.findById(in.readInt()), in.readInt() == 1, in.readInt());
        }

        @Override
        public ProtocolPortData[] newArray(int size) {
            return new ProtocolPortData[size];
        }
    };

    public static class Builder {
        private OpenVpnType openVpnType;
        private boolean useUdp = true;
        private int port;

        public Builder openVpnType(OpenVpnType openVpnType) {
            this.openVpnType = openVpnType;
            return this;
        }

        public Builder useUdp(boolean useUdp) {
            this.useUdp = useUdp;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public ProtocolPortData build() {
            return new ProtocolPortData(openVpnType, useUdp, port);
        }
    }
}
