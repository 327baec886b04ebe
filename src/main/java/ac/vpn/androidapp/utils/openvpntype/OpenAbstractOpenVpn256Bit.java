/*
 * The default entry is UDP 1197, the first UDP port. TCP offers 8080 and 1197, with SHA512 auth.
 */
package ac.vpn.androidapp.utils.openvpntype;

/** {@link OpenVpnType#VPN_256_BIT}: AES-256-GCM. */
public class OpenAbstractOpenVpn256Bit extends AbstractOpenVpn {

    public OpenAbstractOpenVpn256Bit() {
        super("AES-256-GCM", "SHA512", new String[0],
                new Integer[]{1197, 1198}, new Integer[]{8080, 1197});
    }
}
