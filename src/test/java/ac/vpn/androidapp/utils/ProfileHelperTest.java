package ac.vpn.androidapp.utils;

import static org.junit.Assert.assertEquals;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.VpnProfile;
import ac.vpn.androidapp.utils.openvpntype.OpenVpnType;

import android.app.Application;

import de.blinkt.openvpn.core.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileHelperTest {

    @Test
    public void profilesGetUniqueNamesAndARemovedNameIsFreeAgain() {
        Application app = RuntimeEnvironment.getApplication();
        VpnProfile first = ProfileHelper.createDefaultProfile(app, OpenVpnType.VPN_ECC, "127.0.0.1", "us1", 1194, "udp");
        VpnProfile second = ProfileHelper.createDefaultProfile(app, OpenVpnType.VPN_256_BIT, "127.0.0.2", "de1", 443, "tcp-client");
        VpnProfile third = ProfileHelper.createDefaultProfile(app, OpenVpnType.VPN_128_BIT, "127.0.0.3", "jp1", 1195, "udp");
        assertEquals("default_profile", first.mName);
        assertEquals(app.getString(R.string.converted_profile), second.mName);
        assertEquals(app.getString(R.string.converted_profile_i, 2), third.mName);

        ProfileManager.getInstance(app).removeProfile(app, second);
        assertEquals(second.mName, ProfileHelper.getUniqueProfileName(app, "converted Profile", "default_profile"));
    }
}
