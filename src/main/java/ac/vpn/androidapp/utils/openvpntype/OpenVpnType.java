package ac.vpn.androidapp.utils.openvpntype;

/**
 * The OpenVPN configurations the app offers, in the order the spinners and the TV wizard list them.
 * The id is what the preferences keep; the label is what the lists show.
 */
public enum OpenVpnType {
    VPN_ECC(1, "ECC"),
    VPN_128_BIT(2, "128 bit"),
    VPN_256_BIT(3, "256 bit"),
    VPN_XOR(4, "XOR");

    private final int id;
    private final String label;

    OpenVpnType(int id, String label) {
        this.id = id;
        this.label = label;
    }

    public int getId() {
        return id;
    }

    public static OpenVpnType findById(int id) {
        for (OpenVpnType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }

    public static OpenVpnType fromString(String label) {
        for (OpenVpnType type : values()) {
            if (type.label.equals(label)) {
                return type;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return label;
    }
}
