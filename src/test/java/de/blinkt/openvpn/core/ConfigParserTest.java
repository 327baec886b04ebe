package de.blinkt.openvpn.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ac.vpn.androidapp.VpnProfile;

import org.junit.Test;

import java.io.StringReader;

public class ConfigParserTest {

    private static VpnProfile parse(String config) throws Exception {
        ConfigParser parser = new ConfigParser();
        parser.parseConfig(new StringReader(config));
        return parser.convertProfile();
    }

    @Test
    public void mapsTheServerAndSkipsCommentsAndInlineBlocks() throws Exception {
        VpnProfile profile = parse("# remote 127.0.0.9 1\nclient\ndev tun\n<ca>\nremote 127.0.0.8 2\n</ca>\n"
                + "proto tcp-client\n  remote 127.0.0.2 443  \nremote 127.0.0.3 444\nauth-user-pass\ncipher AES-256-GCM\n");
        assertEquals("converted Profile", profile.mName);
        assertEquals("127.0.0.2", profile.mServerName);
        assertEquals("443", profile.mServerPort);
        assertFalse(profile.mUseUdp);

        // The remote line's own port and proto come before the port and proto directives.
        profile = parse("port 1195\nproto udp\nremote 127.0.0.4\n");
        assertEquals("1195", profile.mServerPort);
        assertTrue(profile.mUseUdp);
        profile = parse("proto udp\nport 1\nremote 127.0.0.4 8443 tcp\n");
        assertEquals("8443", profile.mServerPort);
        assertFalse(profile.mUseUdp);
    }

    @Test
    public void rejectsTextItCannotUse() throws Exception {
        String[] unusable = {
                "client\nproto udp\n",
                "remote\n",
                "remote 127.0.0.2 70000\n",
                "remote 127.0.0.2 0\n",
                "remote 127.0.0.2 12x\n",
                "remote 127.0.0.2\nport\n",
                "remote 127.0.0.2 1194\nproto icmp\n",
                "remote 127.0.0.2 1194\n<ca>\nsome certificate\n",
        };
        for (String config : unusable) {
            try {
                parse(config);
                fail("parsed: " + config);
            } catch (ConfigParser.ConfigParseError expected) {
            }
        }
    }
}
