/*
 * Drives the TV allowed-apps screen from the main screen's card through to the saved VPN profile.
 * A package requesting INTERNET is installed into the shadow package manager so that it appears in
 * the app grid. The test checks the card, toggles the mode, goes back, and lets TvMainScreen take
 * the result before it reads the profile.
 */
package ac.vpn.androidapp.ui.activities;

import static ac.vpn.androidapp.ui.activities.TvServerLocationsActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.VpnProfile;
import ac.vpn.androidapp.cards.views.ApplicationCardView;
import ac.vpn.androidapp.helpers.cards.Card;
import ac.vpn.androidapp.utils.ProfileHelper;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.leanback.widget.VerticalGridView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TvAllowedAppsActivityTest {

    @Test
    public void theAppsPickedInTheGridAndTheModeReachTheProfile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A PackageInfo with INTERNET granted and an ApplicationInfo carrying the same package
        // name and a uid; installPackage makes it visible to the activity's package queries.
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.requestedPermissions = new String[] {Manifest.permission.INTERNET};
        browser.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        browser.applicationInfo.uid = 10123;
        shadowOf(app.getPackageManager()).installPackage(browser);

        TvMainScreen main = new TvMainScreen();
        // The intent returned for the allowed-apps card starts the activity, and the same intent
        // is handed back to answer once the activity is done.
        Intent request = main.click(Card.Type.ALLOWED_APPS);
        TvAllowedAppsActivity activity = Robolectric.buildActivity(TvAllowedAppsActivity.class, request).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        CheckBox mode = activity.findViewById(R.id.default_allow);
        // On a fresh profile the mode checkbox starts checked.
        assertTrue(mode.isChecked());

        VerticalGridView grid = find(activity.findViewById(R.id.flAllowedAppsFragment), VerticalGridView.class);
        View card = grid.getChildAt(0);
        assertEquals("org.example.browser", ((TextView) card.findViewById(R.id.tvTitle)).getText().toString());
        // Clicking the card view checks that card's own checkbox; clicking the main container then
        // clears the mode checkbox, and its label switches to the selected-apps wording.
        find(card, ApplicationCardView.class).performClick();
        assertTrue(((CheckBox) card.findViewById(R.id.cbChecked)).isChecked());
        activity.findViewById(R.id.main_container).performClick();
        assertFalse(mode.isChecked());
        assertEquals("VPN for selected apps only", mode.getText());

        // Back finishes the screen and answer applies its result, after which the profile holds
        // the picked package as allowed rather than disallowed.
        activity.onBackPressed();
        main.answer(request, activity);
        VpnProfile profile = ProfileHelper.getExistingVpnProfile(app);
        assertFalse(profile.mAllowedAppsVpnAreDisallowed);
        assertEquals(Collections.singleton("org.example.browser"), profile.mAllowedAppsVpn);
    }
}
