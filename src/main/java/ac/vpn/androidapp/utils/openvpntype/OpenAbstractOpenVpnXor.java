package ac.vpn.androidapp.utils.openvpntype;

/** {@link OpenVpnType#VPN_XOR}: AES-256-GCM with the packets scrambled, for networks that block OpenVPN. */
public class OpenAbstractOpenVpnXor extends AbstractOpenVpn {

    public OpenAbstractOpenVpnXor() {
        super("AES-256-GCM", "SHA256", new String[]{"scramble xorptrpos"},
                new Integer[]{1199, 5000}, new Integer[]{8443, 1199});
    }
}
