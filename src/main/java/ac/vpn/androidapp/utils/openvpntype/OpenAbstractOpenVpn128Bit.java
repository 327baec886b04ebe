/*
 * The default entry is UDP 1196, the first UDP port. TCP offers 80 and 1196, and there are no
 * extra directives.
 */
package ac.vpn.androidapp.utils.openvpntype;

/** {@link OpenVpnType#VPN_128_BIT}: AES-128-GCM. */
public class OpenAbstractOpenVpn128Bit extends AbstractOpenVpn {

    public OpenAbstractOpenVpn128Bit() {
        super("AES-128-GCM", "SHA256", new String[0],
                new Integer[]{1196, 53}, new Integer[]{80, 1196});
    }
}
