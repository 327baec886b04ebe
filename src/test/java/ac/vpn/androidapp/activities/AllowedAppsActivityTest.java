/*
 * Tests AllowedAppsActivity against packages installed into Robolectric's package manager. install
 * registers a package with a label, a uid and, optionally, the INTERNET permission; the test
 * expects only packages requesting INTERNET to be listed. The list is filled and filtered off the
 * main thread, so awaitRows polls the adapter count while advancing the main looper. One test
 * checks that closing the search with no stored profile keeps the unavailable notice. The other
 * checks that a checked row and the default-allow switch are saved into the profile, and that a
 * search query narrows the rows and an empty one restores them.
 */
package ac.vpn.androidapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.VpnProfile;
import ac.vpn.androidapp.utils.ProfileHelper;
import ac.vpn.androidapp.utils.openvpntype.OpenVpnType;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import de.blinkt.openvpn.core.ProfileManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AllowedAppsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The uid is 10000 plus the label's length, so Mail gets 10004 and Browser 10007.
     * requestedPermissions stays null when internet is false, and such a package is expected to be
     * left out of the list.
     */
    private void install(String packageName, String label, boolean internet) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = 10_000 + label.length();
        info.requestedPermissions = internet ? new String[]{Manifest.permission.INTERNET} : null;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Waits for the list, filled and filtered on other threads, to hold count rows. */
    private static void awaitRows(ListView list, int count) throws InterruptedException {
        // Each round sleeps 20 ms of real time and advances the looper 100 ms. After 100 rounds,
        // about 2 s of wall time, it stops waiting, and the assertion below reports both counts on
        // a miss.
        for (int i = 0; i < 100 && list.getAdapter().getCount() != count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(count, list.getAdapter().getCount());
    }

    @Test
    public void closingTheSearchWithoutAProfileKeepsTheScreen() {
        // No profile is created in this test, so the activity starts without one.
        AllowedAppsActivity activity = Robolectric.buildActivity(AllowedAppsActivity.class).setup().get();
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.app_search_widget).getActionView();
        // The close button inside SearchView's own layout, found by appcompat's id.
        search.findViewById(androidx.appcompat.R.id.search_close_btn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvFeatureUnavailable).getVisibility());
    }

    @Test
    public void checkedAppAndSwitchReachTheProfileAndSearchFilters() throws Exception {
        install("org.example.browser", "Browser", true);
        install("org.example.mail", "Mail", true);
        install("org.example.offline", "Offline", false);
        // Created before the activity starts; the choices made below are read back from this
        // profile's stored copy by UUID.
        VpnProfile profile = ProfileHelper.createDefaultProfile(app, OpenVpnType.VPN_ECC, "127.0.0.1", "us1", 1194, "udp");

        Intent intent = new Intent(app, AllowedAppsActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        AllowedAppsActivity activity = Robolectric.buildActivity(AllowedAppsActivity.class, intent).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // Browser, Mail and this app itself hold INTERNET; Offline does not.
        awaitRows(list, 3);
        // Setup has laid the list out, so getChildAt reaches the rows; row 1 must show Mail.
        TextView mail = list.getChildAt(1).findViewById(R.id.app_name);
        assertEquals("Mail", mail.getText().toString());

        // Clicking row 1 checks Mail. After the default_allow click, the stored profile must hold
        // exactly that one package with mAllowedAppsVpnAreDisallowed false.
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        activity.findViewById(R.id.default_allow).performClick();
        // Reads the profile again from ProfileManager rather than using the local object, so the
        // check covers the save.
        VpnProfile saved = ProfileManager.get(app, profile.getUUID().toString());
        assertTrue(saved.mAllowedAppsVpn.contains("org.example.mail"));
        assertEquals(1, saved.mAllowedAppsVpn.size());
        assertFalse(saved.mAllowedAppsVpnAreDisallowed);

        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.app_search_widget).getActionView();
        // Matching ignores case: the upper-case BROW must leave only Browser.
        search.setQuery("BROW", false);
        awaitRows(list, 1);
        // An empty query brings all three rows back.
        search.setQuery("", false);
        awaitRows(list, 3);
    }
}
