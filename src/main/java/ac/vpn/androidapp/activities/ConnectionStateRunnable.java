/*
 * Turns one VPN connection status into an update of the server locations screen and keeps a stored
 * "connection started" timestamp in the default shared preferences in step with it. An instance is
 * built with the target activity and the status, then its run method does all the work once. A
 * connected status stores the timestamp only if none is stored, a not-connected status removes it,
 * and an authentication failure shows a themed dialog. Every status ends with a call to
 * notifyUiAboutConnectionState with 3 or 1. Each branch catches its own exceptions, so a failing
 * preference write or dialog is only logged and never escapes run.
 */
package ac.vpn.androidapp.activities;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.utils.CommonUtilities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;

import de.blinkt.openvpn.core.VpnStatus;

class ConnectionStateRunnable implements Runnable {

    /**
     * Status this instance reports; fixed at construction, so each status change needs its own
     * instance.
     */
    final VpnStatus.ConnectionStatus level ;
    final ServerLocationsActivity activity;

    ConnectionStateRunnable(ServerLocationsActivity activity, VpnStatus.ConnectionStatus level) {

        this.activity  = activity;
        this.level = level;

    }

    @Override
    public void run() {

        // Nothing is done for an activity that is finishing, so no dialog or UI update is aimed at
        // a screen being torn down.
        if (activity.isFinishing()) {
            return;
        }

        try {
            switch (level) {
                case LEVEL_CONNECTED:
                    try {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Only the first connected report writes the timestamp; later connected
                        // reports keep it, so the stored start time stays at the first connect
                        // until a not-connected report clears it.
                        if (!prefs.contains("ac.vpn.androidapp.start_vpn_ts")) {
                            editor.putLong("ac.vpn.androidapp.start_vpn_ts", System.currentTimeMillis());
                            editor.apply();
                        }
                        // Value 3 is also sent for the paused, connecting and no-network states
                        // below.
                        activity.notifyUiAboutConnectionState(3);
                    } catch (Exception ex) {
                        try {
                            ex.printStackTrace();
                        } catch (Exception ignored) {
                        }
                    }
                    break;
                case LEVEL_NOTCONNECTED:
                    try {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Clearing the key lets the next connected report record a fresh start
                        // time.
                        editor.remove("ac.vpn.androidapp.start_vpn_ts");
                        editor.apply();
                        activity.notifyUiAboutConnectionState(1);
                    } catch (Exception ex) {
                        try {
                            ex.printStackTrace();
                        } catch (Exception ignored) {
                        }
                    }
                    break;
                case LEVEL_AUTH_FAILED:
                    try {
                        // The dialog is built on a ContextThemeWrapper so it uses the dialog theme
                        // that matches the app's current theme.
                        int dialogTheme = CommonUtilities.getDialogTheme(CommonUtilities.getTheme(activity));
                        new AlertDialog.Builder((new ContextThemeWrapper(activity, dialogTheme)))
                                .setTitle("")
                                .setMessage(activity.getString(R.string.authentication_failed))
                                .setCancelable(true)
                                .setPositiveButton(
                                        activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }

                                        }
                                ).show();
                        // After the dialog is shown, the screen gets the same value 1 as a plain
                        // disconnect; the stored timestamp is left untouched here.
                        activity.notifyUiAboutConnectionState(1);
                    } catch (Exception ex) {
                        try {
                            ex.printStackTrace();
                        } catch (Exception ignored) {
                        }
                    }
                    break;
                // Paused, connecting and no-network states report 3, the same as connected, but
                // they neither write nor clear the timestamp.
                case LEVEL_VPNPAUSED:
                case LEVEL_CONNECTING_SERVER_REPLIED:
                case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
                case LEVEL_NONETWORK:
                    try {
                        activity.notifyUiAboutConnectionState(3);
                    } catch (Exception ex) {
                        try {
                            ex.printStackTrace();
                        } catch (Exception ignored) {
                        }
                    }
                    break;
                // Any other status reports 1, the same as not connected, and leaves the timestamp
                // as it is.
                default:
                    try {
                        activity.notifyUiAboutConnectionState(1);
                    } catch (Exception ex) {
                        try {
                            ex.printStackTrace();
                        } catch (Exception ignored) {
                        }
                    }
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

}
