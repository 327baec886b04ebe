/*
 * Starts OpenVpnService for an XOR-type profile, then opens LogWindow and reads every row of its
 * list adapter as VpnStatus.LogItem text. The connected line with host, port and protocol must be
 * among them. The window's disconnect button must start TvDisconnectVPN, and that start must
 * resolve from the manifest. The log is cleared first because VpnStatus holds it through static
 * calls shared by every test.
 */
package ac.vpn.androidapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.VpnProfile;
import ac.vpn.androidapp.ui.activities.TvDisconnectVPN;
import ac.vpn.androidapp.utils.ProfileHelper;
import ac.vpn.androidapp.utils.openvpntype.OpenVpnType;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import de.blinkt.openvpn.core.OpenVpnService;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LogWindowTest {

    @Test
    public void theLogListsTheEnginesLinesAndItsButtonDisconnects() {
        Application app = RuntimeEnvironment.getApplication();
        VpnStatus.clearLog();
        VpnProfile profile = ProfileHelper.createDefaultProfile(app, OpenVpnType.VPN_XOR, "127.0.0.1", "us1", 1194, "udp");
        ServiceController<OpenVpnService> engine = Robolectric.buildService(OpenVpnService.class,
                new Intent(app, OpenVpnService.class).putExtra(OpenVpnService.EXTRA_PROFILE_UUID, profile.getUUID().toString()))
                .create().startCommand(0, 1);
        // Runs the service's posted work so its log lines exist before the window reads them.
        shadowOf(Looper.getMainLooper()).idle();
        LogWindow window = Robolectric.buildActivity(LogWindow.class, new Intent(app, LogWindow.class)).setup().get();

        ListAdapter lines = ((ListView) window.findViewById(android.R.id.list)).getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < lines.getCount(); i++) {
            // getString(app) resolves each item's resource-based text. The whole list is passed as
            // the message, so a failure shows every line.
            shown.add(((VpnStatus.LogItem) lines.getItem(i)).getString(app));
        }
        // The expected line is the connected string followed by host:port and protocol, matching
        // the profile created above.
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.state_connected) + " 127.0.0.1:1194 udp"));

        window.findViewById(R.id.btnDisconnect).performClick();
        Intent disconnect = shadowOf(window).getNextStartedActivity();
        assertEquals(TvDisconnectVPN.class.getName(), disconnect.getComponent().getClassName());
        // declared in the phone app's manifest
        assertNotNull(app.getPackageManager().resolveActivity(disconnect, 0));
        // Ends the service started at the top of the test.
        engine.destroy();
    }
}
