/*
 * Every path sets a result and then finishes, so the caller gets one answer. The bypass path in
 * onCreate stops the service at once. Otherwise the dialog's buttons go to onClick, and a back
 * press or outside tap goes to onCancel. stopVpn is the only place that stops the engine's
 * service.
 */
package ac.vpn.androidapp.activities;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.utils.CommonUtilities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import de.blinkt.openvpn.core.OpenVpnService;

/**
 * Stops the VPN. It asks first, unless the bypass extra is set (a server change that reconnects at
 * once). Results: RESULT_OK stopped, RESULT_STOPPED_RECONNECT stopped without asking so the caller
 * connects again, RESULT_CANCELED the user kept the VPN.
 */
public class DisconnectVPN extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    public static final String EXTRA_BYPASS_DIALOG = "ac.vpn.androidapp.bypass_showing_disconnect_dialog_key";
    /**
     * A custom code that differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can
     * tell the reconnect case apart.
     */
    public static final int RESULT_STOPPED_RECONNECT = 1255;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getBooleanExtra(EXTRA_BYPASS_DIALOG, false)) {
            stopVpn();
            setResult(RESULT_STOPPED_RECONNECT);
            finish();
            return;
        }

        // The dialog's theme follows the app's stored light or dark setting.
        new AlertDialog.Builder(this, CommonUtilities.getDialogTheme(CommonUtilities.getTheme(this)))
                .setMessage(R.string.cancel_connection_query)
                .setPositiveButton(R.string.cancel_connection, this)
                .setNegativeButton(R.string.cancel, this)
                .setOnCancelListener(this)
                .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            stopVpn();
            setResult(RESULT_OK);
        } else {
            // Any button other than the positive one keeps the VPN running.
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void stopVpn() {
        stopService(new Intent(this, OpenVpnService.class));
    }
}
