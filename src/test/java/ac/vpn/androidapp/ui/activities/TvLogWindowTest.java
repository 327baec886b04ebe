/*
 * Opens the TV log window, runs the OpenVPN service once with a default profile, and checks that
 * the window's list shows the connected line the engine logs. The log is cleared first so that
 * only this run's entries are read.
 */
package ac.vpn.androidapp.ui.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.VpnProfile;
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
public class TvLogWindowTest {

    @Test
    public void theLogCardsWindowListsTheEnginesLinesAsTheyCome() {
        Application app = RuntimeEnvironment.getApplication();
        VpnStatus.clearLog();
        TvLogWindow window = Robolectric.buildActivity(TvLogWindow.class, new Intent(app, TvLogWindow.class)).setup().get();

        VpnProfile profile = ProfileHelper.createDefaultProfile(app, OpenVpnType.VPN_XOR, "127.0.0.1", "us1", 1194, "udp");
        ServiceController<OpenVpnService> engine = Robolectric.buildService(OpenVpnService.class,
                new Intent(app, OpenVpnService.class).putExtra(OpenVpnService.EXTRA_PROFILE_UUID, profile.getUUID().toString()))
                .create().startCommand(0, 1);
        // Lets the engine's log entries reach the window on the main thread before the service is
        // torn down.
        shadowOf(Looper.getMainLooper()).idle();
        engine.destroy();

        ListAdapter lines = ((ListView) window.findViewById(android.R.id.list)).getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < lines.getCount(); i++) {
            // Each item is rendered to text with the app's resources, so entries built from string
            // resources compare as they are shown.
            shown.add(((VpnStatus.LogItem) lines.getItem(i)).getString(app));
        }
        // The full list of lines is the failure message; the expected line is the connected-state
        // string followed by host, port and protocol.
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.state_connected) + " 127.0.0.1:1194 udp"));
    }
}
