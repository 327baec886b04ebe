package ac.vpn.androidapp.ui.activities;

import static ac.vpn.androidapp.ui.activities.TvServerLocationsActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.cards.views.ApplicationCardView;

import android.Manifest;
import android.app.Activity;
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
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TvAllowedAppsActivityTest {

    @Test
    public void theAppsPickedInTheGridAndTheModeAreSentBack() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.requestedPermissions = new String[] {Manifest.permission.INTERNET};
        browser.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        browser.applicationInfo.uid = 10123;
        shadowOf(app.getPackageManager()).installPackage(browser);

        // the intent TvMainFragment sends for the allowed apps card: the profile's mode and apps
        Intent intent = new Intent(app, TvAllowedAppsActivity.class)
                .putExtra("ac.vpn.androidapp.vpn_profile_apps_vpn_are_disallowed", true)
                .putExtra("ac.vpn.androidapp.vpn_allowed_apps", new HashSet<String>());
        TvAllowedAppsActivity activity = Robolectric.buildActivity(TvAllowedAppsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        CheckBox mode = activity.findViewById(R.id.default_allow);
        assertTrue(mode.isChecked());

        VerticalGridView grid = find(activity.findViewById(R.id.flAllowedAppsFragment), VerticalGridView.class);
        View card = grid.getChildAt(0);
        assertEquals("org.example.browser", ((TextView) card.findViewById(R.id.tvTitle)).getText().toString());
        find(card, ApplicationCardView.class).performClick();
        assertTrue(((CheckBox) card.findViewById(R.id.cbChecked)).isChecked());
        activity.findViewById(R.id.main_container).performClick();
        assertFalse(mode.isChecked());
        assertEquals("VPN for selected apps only", mode.getText());

        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertFalse(result.getBooleanExtra("ac.vpn.androidapp.vpn_profile_apps_vpn_are_disallowed", true));
        assertEquals(Collections.singleton("org.example.browser"), result.getSerializableExtra("ac.vpn.androidapp.vpn_allowed_apps"));
    }
}
