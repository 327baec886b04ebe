package ac.vpn.androidapp.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ac.vpn.androidapp.TvVpnAcApplication;
import ac.vpn.androidapp.VpnProfile;
import ac.vpn.androidapp.utils.ProfileHelper;
import ac.vpn.androidapp.utils.openvpntype.OpenVpnType;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import de.blinkt.openvpn.core.OpenVpnService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class TvLaunchVPNTest {

    @Test
    public void tvLaunchConnectsAndTheConfirmedDisconnectStops() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof TvVpnAcApplication);
        VpnProfile profile = ProfileHelper.createDefaultProfile(app, OpenVpnType.VPN_XOR, "127.0.0.1", "us1", 1194, "udp");

        Intent launch = new Intent(app, TvLaunchVPN.class).setAction(Intent.ACTION_MAIN)
                .putExtra("de.blinkt.openvpn.shortcutProfileUUID", profile.getUUID().toString());
        assertNotNull(app.getPackageManager().resolveActivity(launch, 0));
        ShadowVpnService.setPrepareResult(null); // the user's consent was given before
        Robolectric.buildActivity(TvLaunchVPN.class, launch).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(Manifest.permission.BIND_VPN_SERVICE, app.getPackageManager().resolveService(started, 0).serviceInfo.permission);
        ServiceController<OpenVpnService> service = Robolectric.buildService(OpenVpnService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ProfileHelper.isConnectedToVPN(app));

        TvDisconnectVPN disconnect = Robolectric.buildActivity(TvDisconnectVPN.class, new Intent(app, TvDisconnectVPN.class)).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(disconnect).getResultCode());
        assertEquals(OpenVpnService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(ProfileHelper.isConnectedToVPN(app));
    }
}
