package ac.vpn.androidapp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.VpnProfile;
import ac.vpn.androidapp.utils.openvpntype.OpenVpnType;

import android.app.Application;

import de.blinkt.openvpn.core.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ProfileHelperTest {

    /** What a new process starts with: no profiles in memory, only what the app's storage holds. */
    private static void restartEngine() throws Exception {
        Field instance = ProfileManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void profilesAreKeptAcrossRestartsUnderUniqueNames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VpnProfile first = ProfileHelper.createDefaultProfile(app, OpenVpnType.VPN_ECC, "127.0.0.1", "us1", 1194, "udp");
        first.mUsername = "user";
        ProfileManager.getInstance(app).saveProfile(app, first);
        VpnProfile second = ProfileHelper.createDefaultProfile(app, OpenVpnType.VPN_256_BIT, "127.0.0.2", "de1", 443, "tcp-client");
        VpnProfile third = ProfileHelper.createDefaultProfile(app, OpenVpnType.VPN_128_BIT, "127.0.0.3", "jp1", 1195, "udp");
        assertEquals("default_profile", first.mName);
        assertEquals(app.getString(R.string.converted_profile), second.mName);
        assertEquals(app.getString(R.string.converted_profile_i, 2), third.mName);
        ProfileManager.setConnectOnBootProfile(app, first);
        ProfileManager.getInstance(app).removeProfile(app, second);

        restartEngine();

        VpnProfile current = ProfileHelper.getExistingVpnProfile(app);
        assertEquals(third.getUUID(), current.getUUID());
        assertEquals("jp1", current.mServerNameAlias);
        VpnProfile kept = ProfileManager.getConnectOnBootProfile(app);
        assertEquals(first.getUUID(), kept.getUUID());
        assertEquals("user", kept.mUsername);
        assertEquals(OpenVpnType.VPN_ECC, kept.openVpnType);
        assertNull(ProfileManager.get(app, second.getUUID().toString()));
        assertNull(ProfileManager.get(app, null));
        // The removed profile's name is free again.
        assertEquals(second.mName, ProfileHelper.getUniqueProfileName(app, "converted Profile", "default_profile"));
    }
}
