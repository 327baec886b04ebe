package ac.vpn.androidapp.utils.openvpntype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import ac.vpn.androidapp.VpnProfile;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.utils.ImplementedEntry;
import ac.vpn.androidapp.utils.ProfileHelper;
import ac.vpn.androidapp.utils.Server;
import ac.vpn.androidapp.utils.StaticData;

import android.content.Context;

import de.blinkt.openvpn.core.ProfileManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OpenVpnConfigTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void eachTypeConfigBecomesAProfileForTheChosenServerPortAndProtocol() throws Exception {
        Server server = new Server(new JSONObject("{\"h\":\"127.0.0.2\",\"n\":\"de1\",\"l\":\"Berlin\",\"c\":\"Germany\",\"z\":\"Europe\"}"));
        for (OpenVpnType type : OpenVpnType.values()) {
            Map<String, Integer[]> protocolPorts = StaticData.getInstance().loadConfiguration(type).getProtocolPortList(context);
            assertEquals("[UDP, TCP]", protocolPorts.keySet().toString());
            for (Map.Entry<String, Integer[]> protocol : protocolPorts.entrySet()) {
                int port = protocol.getValue()[protocol.getValue().length - 1];
                VpnProfile profile = ProfileHelper.createDefaultProfile(context, type, server, new ImplementedEntry<>(protocol.getKey(), port));

                assertEquals("127.0.0.2", profile.mServerName);
                assertEquals(String.valueOf(port), profile.mServerPort);
                assertEquals(protocol.getKey().equals("UDP"), profile.mUseUdp);
                assertEquals("de1", profile.mServerNameAlias);
                assertSame(type, profile.openVpnType);
                assertSame(profile, ProfileManager.get(context, ProfileHelper.getDefaultProfileUUID(context)));
            }
        }
        assertNull(ProfileHelper.createDefaultProfile(context, OpenVpnType.VPN_ECC, "", "de1", 1194, "udp"));
        assertNull(ProfileHelper.createDefaultProfile(context, OpenVpnType.VPN_XOR, "127.0.0.2", "de1", 1199, "tcp"));
    }

    @Test
    public void theDefaultEntryOfEachTypeIsOfferedAndSurvivesTheSavedConnectChoice() {
        for (OpenVpnType type : OpenVpnType.values()) {
            Map.Entry<String, Integer> entry = StaticData.getInstance().loadConfiguration(type).getDefaultProtocolPortEntry(context);
            Integer[] ports = StaticData.getInstance().loadConfiguration(type).getProtocolPortList(context).get(entry.getKey());
            assertEquals(ports[0], entry.getValue());

            CommonUtilities.saveTmpConnectData(context, null, type, entry, null);
            assertEquals(entry, CommonUtilities.getTmpProtocolPort(context));
            assertSame(type, CommonUtilities.getTmpOpenVpnType(context));
        }
    }
}
