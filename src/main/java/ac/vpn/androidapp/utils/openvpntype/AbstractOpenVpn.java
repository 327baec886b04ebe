package ac.vpn.androidapp.utils.openvpntype;

import ac.vpn.androidapp.utils.ImplementedEntry;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the OpenVPN configurations of {@link OpenVpnType} share: the client config text that the engine's
 * ConfigParser reads (the credentials live in the profile, so none are written here), and the protocol/port
 * choices, "UDP" first. Each type adds its cipher, digest and directives, and its own ports.
 */
public abstract class AbstractOpenVpn {

    private final String cipher;
    private final String auth;
    private final String[] extraDirectives;
    private final Integer[] udpPorts;
    private final Integer[] tcpPorts;

    AbstractOpenVpn(String cipher, String auth, String[] extraDirectives, Integer[] udpPorts, Integer[] tcpPorts) {
        this.cipher = cipher;
        this.auth = auth;
        this.extraDirectives = extraDirectives;
        this.udpPorts = udpPorts;
        this.tcpPorts = tcpPorts;
    }

    /**
     * @param protocol "udp" or "tcp-client"
     * @return the config text, or null when the host, port or protocol cannot make one
     */
    public String getVpnConfig(Context context, String ip, int port, String protocol) {
        if (ip == null || ip.trim().isEmpty() || port < 1 || port > 65535
                || !("udp".equals(protocol) || "tcp-client".equals(protocol))) {
            return null;
        }
        StringBuilder config = new StringBuilder()
                .append("client\n")
                .append("dev tun\n")
                .append("proto ").append(protocol).append('\n')
                .append("remote ").append(ip.trim()).append(' ').append(port).append('\n')
                .append("resolv-retry infinite\n")
                .append("nobind\n")
                .append("persist-key\n")
                .append("persist-tun\n")
                .append("auth-user-pass\n")
                .append("cipher ").append(cipher).append('\n')
                .append("auth ").append(auth).append('\n')
                .append("remote-cert-tls server\n");
        for (String directive : extraDirectives) {
            config.append(directive).append('\n');
        }
        return config.append("verb 3\n").toString();
    }

    public LinkedHashMap<String, Integer[]> getProtocolPortList(Context context) {
        LinkedHashMap<String, Integer[]> protocolPorts = new LinkedHashMap<>();
        protocolPorts.put("UDP", udpPorts.clone());
        protocolPorts.put("TCP", tcpPorts.clone());
        return protocolPorts;
    }

    public Map.Entry<String, Integer> getDefaultProtocolPortEntry(Context context) {
        return new ImplementedEntry<>("UDP", udpPorts[0]);
    }
}
