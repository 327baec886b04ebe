/*
 * Drives the VPN start and stop path under Robolectric. LaunchVPN is started with a profile's UUID
 * in the shortcut extra and its consent request is answered. The service start it hands on is then
 * resolved and run as OpenVpnService. A VpnStatus state listener adds each level it receives to
 * levels, and the assertions read that list's contents and newest entry. DisconnectVPN is then
 * started without and with the bypass extra, to check that Cancel keeps the connection and that
 * the bypass stops the service. The second test refuses consent and checks that nothing starts.
 */
package ac.vpn.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ac.vpn.androidapp.activities.DisconnectVPN;
import ac.vpn.androidapp.utils.ProfileHelper;
import ac.vpn.androidapp.utils.openvpntype.OpenVpnType;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import de.blinkt.openvpn.core.OpenVpnService;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchVPNTest {

    /**
     * The Robolectric application, shared by the helpers and both tests for intents, resources and
     * shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Levels in the order the listener receives them. The tests read lastLevel straight after
     * adding the listener, so they expect the current level to be delivered as soon as the
     * listener is registered.
     */
    private final List<ConnectionStatus> levels = new ArrayList<>();
    /**
     * Resolves resId through the app's resources for every update, so a state carrying a resource
     * id that doesn't exist throws inside the listener instead of passing unnoticed.
     */
    private final VpnStatus.StateListener listener = (state, message, resId, level) -> {
        app.getString(resId);
        levels.add(level);
    };

    /**
     * VpnStatus listeners are registered through static calls, so each test removes its own
     * afterwards; left registered, it would keep adding to a finished test's list.
     */
    @After
    public void removeListener() {
        VpnStatus.removeStateListener(listener);
    }

    /**
     * Builds the explicit LaunchVPN start, with the profile UUID as a string under the shortcut
     * extra that LaunchVPN is expected to read.
     */
    private Intent launchIntent(VpnProfile profile) {
        return new Intent(app, LaunchVPN.class).setAction(Intent.ACTION_MAIN)
                .putExtra("de.blinkt.openvpn.shortcutProfileUUID", profile.getUUID().toString());
    }

    /**
     * Newest recorded level; throws IndexOutOfBoundsException when the listener has recorded
     * nothing.
     */
    private ConnectionStatus lastLevel() {
        return levels.get(levels.size() - 1);
    }

    @Test
    public void launchConnectsTheProfileAndDisconnectStopsIt() {
        // Creates and stores a default profile for the loopback host. The same UUID is later
        // expected back from getExistingVpnProfile.
        VpnProfile profile = ProfileHelper.createDefaultProfile(app, OpenVpnType.VPN_ECC, "127.0.0.1", "us1", 1194, "udp");
        VpnStatus.addStateListener(listener);
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, lastLevel());

        Intent launch = launchIntent(profile);
        // Checks that the manifest declares an activity resolving this intent, not only that the
        // class exists.
        assertNotNull(app.getPackageManager().resolveActivity(launch, 0));
        LaunchVPN launcher = Robolectric.buildActivity(LaunchVPN.class, launch).setup().get();
        // Android asks the user's consent (Robolectric's VpnService.prepare answers an Intent): given.
        shadowOf(launcher).receiveResult(shadowOf(launcher).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // LaunchVPN finishes itself once the consent result has been handled.
        assertTrue(launcher.isFinishing());
        Intent started = shadowOf(app).getNextStartedService();
        ResolveInfo engine = app.getPackageManager().resolveService(started, 0);
        // The service LaunchVPN started must be declared with BIND_VPN_SERVICE, the permission
        // Android requires of a VpnService.
        assertEquals(Manifest.permission.BIND_VPN_SERVICE, engine.serviceInfo.permission);
        // Robolectric records a started service but doesn't run it, so the test builds
        // OpenVpnService from that same intent and delivers one start command. Idling the main
        // looper then lets posted status updates reach the listener.
        ServiceController<OpenVpnService> service = Robolectric.buildService(OpenVpnService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // Connecting without a server reply must have been seen on the way, and connected must be
        // the newest level.
        assertTrue(levels.contains(ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET));
        assertEquals(ConnectionStatus.LEVEL_CONNECTED, lastLevel());
        assertTrue(ProfileHelper.isConnectedToVPN(app));
        assertEquals(profile.getUUID(), ProfileHelper.getExistingVpnProfile(app).getUUID());

        // Asked first, Cancel keeps the VPN.
        ActivityController<DisconnectVPN> asked = Robolectric.buildActivity(DisconnectVPN.class, new Intent(app, DisconnectVPN.class)).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs what the click posted before the result code is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(asked.get()).getResultCode());
        // No service stop was recorded, so Cancel left the engine running and the profile still
        // reads as connected.
        assertNull(shadowOf(app).getNextStoppedService());
        assertTrue(ProfileHelper.isConnectedToVPN(app));

        // A server change stops it without asking, and asks the caller to reconnect.
        Intent bypass = new Intent(app, DisconnectVPN.class).putExtra("ac.vpn.androidapp.bypass_showing_disconnect_dialog_key", true);
        // With the bypass extra true, no dialog is answered: the result code is already set once
        // setup returns.
        ActivityController<DisconnectVPN> stopped = Robolectric.buildActivity(DisconnectVPN.class, bypass).setup();
        assertEquals(1255, shadowOf(stopped.get()).getResultCode());
        // The stop request is only recorded. Destroying the controller plays the service's end,
        // and only after that is the newest level not connected.
        assertEquals(OpenVpnService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, lastLevel());
        assertFalse(ProfileHelper.isConnectedToVPN(app));
    }

    @Test
    public void refusedVpnConsentStartsNothing() {
        VpnProfile profile = ProfileHelper.createDefaultProfile(app, OpenVpnType.VPN_ECC, "127.0.0.1", "us1", 1194, "udp");
        VpnStatus.addStateListener(listener);

        LaunchVPN launch = Robolectric.buildActivity(LaunchVPN.class, launchIntent(profile)).setup().get();
        // The consent request LaunchVPN started for a result; refusing it is fed back through
        // receiveResult.
        Intent consent = shadowOf(launch).getNextStartedActivityForResult().intent;
        shadowOf(launch).receiveResult(consent, Activity.RESULT_CANCELED, null);

        assertTrue(launch.isFinishing());
        // With consent refused, no service start is recorded and the level stays not connected.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, lastLevel());
        assertFalse(ProfileHelper.isConnectedToVPN(app));
    }
}
