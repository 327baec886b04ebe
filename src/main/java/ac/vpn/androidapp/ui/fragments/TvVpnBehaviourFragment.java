/*
 * Builds a leanback guided-step screen of VPN behaviour checkboxes: connect on boot, pause after
 * screen off, and auto connect. Each click writes its checked state as a boolean to the default
 * SharedPreferences. Connect on boot also needs the overlay permission on Android M and later. If
 * it is missing, a dialog explains why, sets the "user_asked_restartvpnonboot" flag and opens the
 * system permission screen. On return and on resume, restartVpnOnBoot reconciles the stored value
 * with the real permission before adjustConnectOnBootUi clears that flag, so this read-then-clear
 * order must be kept.
 */
package ac.vpn.androidapp.ui.fragments;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.themed.ThemedGuidanceStylist;
import ac.vpn.androidapp.themed.ThemedGuidedActionsStylist;
import ac.vpn.androidapp.utils.CommonUtilities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Toast;

import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import java.util.List;

public class TvVpnBehaviourFragment extends WizardBaseGuidedStepFragment {
    private static final long ID_CONNECT_ON_BOOT = 1;
    private static final long ID_RECONNECT_ON_NETWORK_CHANGE = 2;
    private static final long ID_PAUSE_VPN_CONNECTION_AFTER_SCREEN_OFF = 3;
    private static final long ID_AUTO_CONNECT = 4;
    /**
     * Matched in onActivityResult to recognise the return from the overlay permission screen.
     */
    private static final int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469;

    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        return new ThemedGuidedActionsStylist(R.layout.vpn_behaviour_guided_actions, R.layout.vpn_behaviour_guided_button_actions, R.layout.vpn_behaviour_guided_actions_item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The stylists are created before the view, so they can be themed here; only the themed
        // subclasses accept the app theme, hence the type checks.
        GuidanceStylist guidanceStylist = getGuidanceStylist();
        if (guidanceStylist instanceof ThemedGuidanceStylist) {
            ((ThemedGuidanceStylist) guidanceStylist).setThemedAppearance(CommonUtilities.getTheme(getContext()));
        }

        GuidedActionsStylist guidedActionsStylist = getGuidedActionsStylist();
        if (guidedActionsStylist instanceof ThemedGuidedActionsStylist) {
            ((ThemedGuidedActionsStylist) guidedActionsStylist).setThemedAppearance(CommonUtilities.getTheme(getContext()));
        }
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // All four fields are null, so the guidance pane shows no title, description, breadcrumb
        // or icon.
        return new GuidanceStylist.Guidance(null, null, null, null);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // restartVpnOnBoot may rewrite the stored value before it is shown, so the initial tick
        // reflects the current permission.
        actions.add(new GuidedAction.Builder(getContext())
                .id(ID_CONNECT_ON_BOOT)
                .title(getString(R.string.onbootrestart))
                .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                .checked(restartVpnOnBoot())
                .build());
        // The stored value defaults to off when it has never been set.
        actions.add(new GuidedAction.Builder(getContext())
                .id(ID_PAUSE_VPN_CONNECTION_AFTER_SCREEN_OFF)
                .title(getString(R.string.pauseVPN))
                .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                .checked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("screenoff", false))
                .build());
        // Unlike the others, this one defaults to on and carries a summary line under its title.
        actions.add(new GuidedAction.Builder(getContext())
                .id(ID_AUTO_CONNECT)
                .title(getString(R.string.auto_connect_title))
                .description(R.string.auto_connect_summary)
                .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                .checked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("autoconnect", true))
                .build());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The user can grant or revoke the overlay permission in system settings while away, so
        // the tick is re-derived every time the screen returns.
        adjustConnectOnBootUi(restartVpnOnBoot());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        if (action.getId() == ID_CONNECT_ON_BOOT) {
            // The dialogs, preferences and permission check all need a live activity, so a click
            // during teardown does nothing.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            // Below M the overlay permission is granted at install, so this stays false there.
            boolean doesNotHaveSystemAlertPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getActivity().getApplicationContext());
            // The permission only matters when turning the option on. Checked and no permission
            // gives false; unchecking always gives true, so turning it off is never blocked.
            final boolean hasDesiredPermission = !(action.isChecked() && doesNotHaveSystemAlertPermission);
            final Intent intent;
            if (hasDesiredPermission) {
                intent = null;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // From R on, the standard settings action scoped to this package is used.
                    intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName()));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                } else {
                    // Older Android TV builds expose the overlay permission only through the TV settings app.
                    // It opens in this task: a new task would answer the request at once, as cancelled.
                    ComponentName cn = new ComponentName("com.android.tv.settings", "com.android.tv.settings.device.apps.specialaccess.SystemAlertActivity");
                    intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(cn).setData(Uri.parse("package:" + getActivity().getPackageName()));
                }
            } else {
                // Below M the permission check above never fails, so this only gives the final
                // intent a value.
                intent = null;
            }
            if (!hasDesiredPermission) {
                // If no activity can handle the intent, the second dialog only explains the need
                // and offers no redirect.
                if (intent != null && intent.resolveActivity(getContext().getPackageManager()) != null) {
                    new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), CommonUtilities.getDialogTheme(CommonUtilities.getTheme(getActivity()))))
                            .setTitle(null)
                            .setMessage(getString(R.string.system_alert_window_permission_rationale))
                            .setCancelable(true)
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    try {
                                        // The flag is written before leaving, so restartVpnOnBoot
                                        // can switch the option on once the user comes back with
                                        // the permission granted.
                                        PreferenceManager
                                                .getDefaultSharedPreferences(getActivity())
                                                .edit()
                                                .putBoolean("user_asked_restartvpnonboot", true)
                                                .apply();

                                        startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
                                    } catch (ActivityNotFoundException ex) {
                                        // If the launch fails it is only logged; the checkbox has
                                        // already been forced off below.
                                        ex.printStackTrace();
                                    }
                                }
                            })
                            .show();
                } else {
                    new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), CommonUtilities.getDialogTheme(CommonUtilities.getTheme(getActivity()))))
                            .setTitle(null)
                            .setMessage(getString(R.string.system_alert_window_permission_rationale_unable_to_redirect))
                            .setCancelable(true)
                            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
            // action.isChecked() is the new state after the click. Without the permission the
            // stored value is left unchanged and the tick is put back to off.
            if (hasDesiredPermission) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("restartvpnonboot", action.isChecked()).apply();
            } else {
                adjustConnectOnBootUi(false);
            }
        } else if (action.getId() == ID_RECONNECT_ON_NETWORK_CHANGE) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("netchangereconnect", action.isChecked()).apply();
        } else if (action.getId() == ID_PAUSE_VPN_CONNECTION_AFTER_SCREEN_OFF) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("screenoff", action.isChecked()).apply();
        } else if (action.getId() == ID_AUTO_CONNECT) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("autoconnect", action.isChecked()).apply();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
            // Runs the same reconcile as onResume, so a grant made on the settings screen turns
            // the option on right away.
            adjustConnectOnBootUi(restartVpnOnBoot());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The permission is still missing after the round trip, so the reason is shown
                // again as a toast.
                if (!Settings.canDrawOverlays(getActivity())) {
                    Toast.makeText(getActivity(), getString(R.string.system_alert_window_permission_rationale), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Returns the stored connect-on-boot value after making it agree with the permission,
     * persisting any change. Stored on without permission is forced off. Stored off with
     * permission and the ask flag set is turned on. Example: the user ticks it, grants access in
     * settings and returns; the values are false, true and true, so true is written and returned.
     * In every other case the stored value is returned unchanged.
     */
    private boolean restartVpnOnBoot() {
        boolean restartVpnOnBoot = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("restartvpnonboot", false);
        boolean userAskedRestartVpnOnBoot = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("user_asked_restartvpnonboot", false);
        boolean hasSystemAlertPermission = !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getActivity().getApplicationContext()));

        if (restartVpnOnBoot && !hasSystemAlertPermission) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("restartvpnonboot", false).apply();
            restartVpnOnBoot = false;
        } else if (!restartVpnOnBoot && hasSystemAlertPermission && userAskedRestartVpnOnBoot) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("restartvpnonboot", true).apply();
            restartVpnOnBoot = true;
        }

        return restartVpnOnBoot;
    }

    /**
     * Also clears the ask flag, so the automatic turn-on in restartVpnOnBoot happens at most once
     * per request. A grant made later on its own does not enable the option.
     */
    private void adjustConnectOnBootUi(boolean on) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // Removed even when the action is not found, so a stale request cannot enable the option
        // later.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().remove("user_asked_restartvpnonboot").apply();

        GuidedAction connectOnBootAction = findActionById(ID_CONNECT_ON_BOOT);
        if (connectOnBootAction != null && connectOnBootAction.getId() == ID_CONNECT_ON_BOOT) {
            connectOnBootAction.setChecked(on);
            // Changing the action object does not redraw its row; the adapter must be told which
            // position changed.
            notifyActionChanged(findActionPositionById(ID_CONNECT_ON_BOOT));
        }
    }
}
