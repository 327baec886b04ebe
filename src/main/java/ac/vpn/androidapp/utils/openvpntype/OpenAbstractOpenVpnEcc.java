package ac.vpn.androidapp.utils.openvpntype;

/** {@link OpenVpnType#VPN_ECC}: elliptic-curve key exchange with AES-256-GCM. */
public class OpenAbstractOpenVpnEcc extends AbstractOpenVpn {

    public OpenAbstractOpenVpnEcc() {
        super("AES-256-GCM", "SHA384", new String[]{"ecdh-curve secp384r1"},
                new Integer[]{1194, 1195}, new Integer[]{443, 1194});
    }
}
