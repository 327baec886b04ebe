/*
 * Finds the profile, then sends each consent outcome through onActivityResult with request code
 * START_VPN_PROFILE. When VpnService.prepare returns null, consent already exists and the call
 * passes RESULT_OK directly. When no activity can show the consent screen, the call passes
 * RESULT_CANCELED. onActivityResult then either starts OpenVpnService with the profile's UUID or
 * posts the cancelled state, and it finishes the activity in both cases.
 */
package ac.vpn.androidapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import de.blinkt.openvpn.core.OpenVpnService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

/**
 * Starts the VPN for the saved profile named by the shortcutProfileUUID extra: asks the user's VPN
 * consent when Android has none yet, then starts the engine's service and finishes. The connection's
 * progress arrives through VpnStatus.
 */
public class LaunchVPN extends Activity {

    public static final String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";
    private static final int START_VPN_PROFILE = 70;

    private VpnProfile mSelectedProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSelectedProfile = ProfileManager.get(this, getIntent().getStringExtra(EXTRA_KEY));
        // No profile matches the extra, so report not connected and close without asking for
        // consent.
        if (mSelectedProfile == null) {
            VpnStatus.updateState("NOPROCESS", "", R.string.state_disconnected, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            finish();
            return;
        }

        Intent consentIntent = VpnService.prepare(this);
        if (consentIntent == null) {
            // Consent already exists, so call the result path with RESULT_OK to start the service
            // the same way as after the dialog.
            onActivityResult(START_VPN_PROFILE, RESULT_OK, null);
            return;
        }
        try {
            startActivityForResult(consentIntent, START_VPN_PROFILE);
        } catch (ActivityNotFoundException e) {
            // No activity can handle the consent intent, so treat it as the user declining.
            onActivityResult(START_VPN_PROFILE, RESULT_CANCELED, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != START_VPN_PROFILE) {
            return;
        }
        if (resultCode == RESULT_OK) {
            Intent startVpnIntent = new Intent(this, OpenVpnService.class);
            // This method is only reached after onCreate found mSelectedProfile, so the profile is
            // set here. The service receives its UUID as a string.
            startVpnIntent.putExtra(OpenVpnService.EXTRA_PROFILE_UUID, mSelectedProfile.getUUID().toString());
            startService(startVpnIntent);
        } else {
            VpnStatus.updateState("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled,
                    VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        }
        finish();
    }
}
