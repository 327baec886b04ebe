package ac.vpn.androidapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ac.vpn.androidapp.utils.openvpntype.OpenVpnType;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;

/** The rules of the data that the TV wizard steps edit and hand back. */
@RunWith(RobolectricTestRunner.class)
public class TvWizardDataTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void credentialsAreCompleteWithAUsernameAndEitherPassword() throws Exception {
        CredentialsData entered = CredentialsData.getDefault();
        assertTrue(entered.isEmpty());
        assertFalse(entered.isComplete());

        CredentialsData copy = entered.clone();
        copy.setUsername("user");
        assertTrue(entered.isEmpty());
        assertFalse(copy.isEmpty());
        assertFalse(copy.isComplete());
        copy.setPassword("");
        assertFalse(copy.isComplete());
        copy.setPassword("secret");
        assertTrue(copy.isComplete());
        assertTrue(new CredentialsData("user", null, "session").isComplete());

        assertEquals(new CredentialsData("user", "secret", null), copy);
        assertNotEquals(new CredentialsData("user", "other", null), copy);
        copy.clear();
        assertTrue(copy.isEmpty());
    }

    @Test
    public void protocolPortDataStartsAtTheDefaultAndFollowsTheTypeList() throws Exception {
        ProtocolPortData data = ProtocolPortData.getDefault(context);
        Map.Entry<String, Integer> defaultEntry = StaticData.getInstance().loadConfiguration(OpenVpnType.VPN_ECC).getDefaultProtocolPortEntry(context);
        assertSame(OpenVpnType.VPN_ECC, data.getOpenVpnType());
        assertTrue(defaultEntry.getKey().equalsIgnoreCase(data.getProtocolString()));
        assertEquals((int) defaultEntry.getValue(), data.getPort(context));
        assertTrue(data.isValid());

        ProtocolPortData changed = data.clone();
        changed.setOpenVpnType(context, OpenVpnType.VPN_XOR);
        Integer[] xorPorts = StaticData.getInstance().loadConfiguration(OpenVpnType.VPN_XOR).getProtocolPortList(context).get(changed.getProtocolString());
        assertTrue(Arrays.asList(xorPorts).contains(changed.getPort(context)));
        changed.setUseUdp(false);
        assertEquals("TCP", changed.getProtocolString());
        assertSame(OpenVpnType.VPN_ECC, data.getOpenVpnType());

        ProtocolPortData sameAsProfile = new ProtocolPortData.Builder().openVpnType(OpenVpnType.VPN_XOR).useUdp(false)
                .port(changed.getPort(context)).build();
        assertEquals(sameAsProfile, changed);
        assertNotEquals(data, changed);
        changed.clear();
        assertFalse(changed.isValid());
        assertFalse(new ProtocolPortData.Builder().openVpnType(OpenVpnType.VPN_ECC).port(70000).build().isValid());
    }
}
