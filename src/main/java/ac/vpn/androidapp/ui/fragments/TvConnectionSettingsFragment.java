/*
 * Builds a TV settings screen of checkbox actions. Each checkbox starts from a flag in the default
 * shared preferences, and each click writes the new state back under that action's key. onCreate
 * must run first because it builds the external-app database that setClearApiSummary,
 * getExtAppList and the clear dialog all read. onViewCreated applies the current app theme to both
 * stylists once the view exists. Two switches do more than save a flag: the latency-test switch
 * also enables or disables the favorites-only switch, and the server-list switch also calls the
 * two sync-clearing helpers.
 */
package ac.vpn.androidapp.ui.fragments;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.api.ExternalAppDatabase;
import ac.vpn.androidapp.themed.ThemedGuidanceStylist;
import ac.vpn.androidapp.themed.ThemedGuidedActionsStylist;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.utils.TvCommonUtilities;

import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import java.util.List;

public class TvConnectionSettingsFragment extends WizardBaseGuidedStepFragment {
    /**
     * Action ids are matched by value in onGuidedActionClicked and looked up with findActionById,
     * so each must be distinct within this fragment.
     */
    private static final long ACTION_ID_USE_PROTOCOL_PORT_IN_CONNECT_TAB = 1;
    private static final long ACTION_ID_USE_CHINA_SERVERS_LIST = 2;
    private static final long ACTION_ID_USE_SMALL_PACKETS = 3;
    private static final long ACTION_ID_USE_SYSTEM_PROXY = 4;
    private static final long ACTION_ID_UNBLOCK_LOCAL = 5;
    private static final long ACTION_ID_OPEN_VPN_3_CORE = 6;
    private static final long ACTION_ID_CLEAR_API = 7;
    private static final long ACTION_ID_USE_CM9_FIX = 8;
    private static final long ACTION_ID_LOAD_TUN_MODULE = 9;
    private static final long ACTION_ID_DISABLE_LATENCY_TEST = 10;
    private static final long ACTION_ID_LATENCY_TEST_FOR_FAVORITES_ONLY = 11;

    private static final boolean SHOW_USE_PROTOCOL_PORT_IN_CONNECT_TAB = false;

    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        // Three layouts are passed here: one for the actions list, one for the button actions and
        // one for each action item.
        return new ThemedGuidedActionsStylist(R.layout.connection_settings_guided_actions,
                R.layout.connection_settings_guided_button_actions,
                R.layout.connection_settings_guided_actions_item);
    }

    /**
     * Holds the list of external packages that were allowed; it is created in onCreate and read by
     * the summary, the label list and the clear dialog.
     */
    private ExternalAppDatabase mExtapp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mExtapp = new ExternalAppDatabase(getActivity());
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // The guidance has no title, description, breadcrumb or icon, so the screen shows only the
        // action list.
        return new GuidanceStylist.Guidance(null,
                null,
                null,
                null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        {
            GuidanceStylist guidanceStylist = getGuidanceStylist();
            // The theme is applied only when the stylist is the themed subclass; any other stylist
            // keeps its default look.
            if (guidanceStylist instanceof ThemedGuidanceStylist)
                ((ThemedGuidanceStylist)guidanceStylist).setThemedAppearance(CommonUtilities.getTheme(getContext()));
        }
        {
            GuidedActionsStylist guidedActionsStylist = getGuidedActionsStylist();
            if (guidedActionsStylist instanceof ThemedGuidedActionsStylist)
                ((ThemedGuidedActionsStylist)guidedActionsStylist).setThemedAppearance(CommonUtilities.getTheme(getContext()));
        }
    }

    /**
     * Sets the clear-apps action's description to either a no-apps message or the comma-joined app
     * labels; in both branches the action is set disabled.
     */
    private void setClearApiSummary() {
        GuidedAction clearAction = findActionById(ACTION_ID_CLEAR_API);
        if (mExtapp.getExtAppList().isEmpty()) {
            clearAction.setEnabled(false);
            clearAction.setDescription(getString(R.string.no_external_app_allowed));
        } else {
            clearAction.setEnabled(false);
            clearAction.setDescription(getString(R.string.allowed_apps, getExtAppList(", ")));
        }
    }

    /**
     * Joins the display labels of the allowed packages with the given separator, and drops any
     * package that is no longer installed. Returns null when the list is empty or when no package
     * resolves.
     */
    private String getExtAppList(String separator) {
        PackageManager pm = getActivity().getPackageManager();
        String result = null;
        for (String pkg : mExtapp.getExtAppList()) {
            try {
                ApplicationInfo appInfo = pm.getApplicationInfo(pkg, 0);
                // The first label starts from an empty string, so the separator goes only between
                // labels: with packages labelled "Alpha" and "Beta" and separator ", ", the result
                // is "Alpha, Beta".
                if (result == null) {
                    result = "";
                } else {
                    result += separator;
                }
                result += appInfo.loadLabel(pm);
            } catch (PackageManager.NameNotFoundException e) {
                /* We don't have that apk anymore, remove it */
                mExtapp.removeApp(pkg);
            }
        }
        return result;
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // Every checkbox reads its flag with a default of false, so a key that was never written
        // shows as unchecked.
        actions.add(new GuidedAction.Builder(getContext())
                .id(ACTION_ID_USE_CHINA_SERVERS_LIST)
                .title(getString(R.string.useChinaServerList))
                .description(R.string.useChinaServerListSummary)
                .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                .checked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("usechinaserverlist", false)).build());
        actions.add(new GuidedAction.Builder(getContext())
                .id(ACTION_ID_USE_SMALL_PACKETS)
                .title(getString(R.string.useSmallPackets))
                .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                .checked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("usesmallpackets", false)).build());
        actions.add(new GuidedAction.Builder(getContext())
                .id(ACTION_ID_USE_SYSTEM_PROXY)
                .title(getString(R.string.use_system_proxy))
                .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                .checked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("usesystemproxy", false)).build());
        actions.add(new GuidedAction.Builder(getContext())
                .id(ACTION_ID_UNBLOCK_LOCAL)
                .title(getString(R.string.blocklocal_title))
                .description(R.string.blocklocal_summary)
                .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                .checked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("unblockLocal", false)).build());
        actions.add(new GuidedAction.Builder(getContext())
                .id(ACTION_ID_DISABLE_LATENCY_TEST)
                .title(getString(R.string.disable_latency_test))
                .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                .checked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("disable_latency_test", false)).build());

        // This checkbox is enabled only while "disable_latency_test" is false, matching the toggle
        // logic in onGuidedActionClicked.
        actions.add(new GuidedAction.Builder(getContext())
                .id(ACTION_ID_LATENCY_TEST_FOR_FAVORITES_ONLY)
                .title(getString(R.string.fav_only_latency_test_title))
                .description(getString(R.string.fav_only_latency_test_summary))
                .checkSetId(GuidedAction.CHECKBOX_CHECK_SET_ID)
                .checked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("fav_only_latency_test", false))
                .enabled(!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("disable_latency_test", false)).build());
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // For checkbox actions, isChecked already holds the state after the click, so that value
        // is written straight to the action's own preference key.
        if (action.getId() == ACTION_ID_USE_PROTOCOL_PORT_IN_CONNECT_TAB) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("useprotocolportinconnecttab", action.isChecked()).apply();
        } else
        if (action.getId() == ACTION_ID_USE_CHINA_SERVERS_LIST) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("usechinaserverlist", action.isChecked()).apply();
            // Changing the server list also calls both sync-clearing helpers, passing the new
            // checked state to the server one.
            TvCommonUtilities.clearServersSyncTS(getActivity(), action.isChecked());
            CommonUtilities.clearNewsSyncTS(getActivity());
        } else
        if (action.getId() == ACTION_ID_USE_SMALL_PACKETS) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("usesmallpackets", action.isChecked()).apply();
        } else
        if (action.getId() == ACTION_ID_USE_SYSTEM_PROXY) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("usesystemproxy", action.isChecked()).apply();
        } else
        if (action.getId() == ACTION_ID_UNBLOCK_LOCAL) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("unblockLocal", action.isChecked()).apply();
        } else
        if (action.getId() == ACTION_ID_OPEN_VPN_3_CORE) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("ovpn3", action.isChecked()).apply();
        } else
        if (action.getId() == ACTION_ID_CLEAR_API) {
            // The dialog is built on a ContextThemeWrapper whose dialog theme is derived from the
            // current app theme, so it matches the rest of the screen.
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), TvCommonUtilities.getDialogTheme(CommonUtilities.getTheme(getActivity()))));
            builder.setPositiveButton(getString(R.string.clear), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button clears the apps; the negative button has no
                    // listener and just closes the dialog.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        mExtapp.clearAllApiApps();
                        // The summary is refreshed after clearing so the action's description
                        // shows the now-empty list.
                        setClearApiSummary();
                    }
                }
            });

            builder.setNegativeButton(android.R.string.cancel, null);
            // The confirmation message lists the app labels one per line, built with a newline
            // separator.
            builder.setMessage(getString(R.string.clearappsdialog, getExtAppList("\n")));
            builder.show();
        } else
        if (action.getId() == ACTION_ID_USE_CM9_FIX) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("useCM9Fix", action.isChecked()).apply();
        } else
        if (action.getId() == ACTION_ID_LOAD_TUN_MODULE) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("loadTunModule", action.isChecked()).apply();
        } else
        if (action.getId() == ACTION_ID_DISABLE_LATENCY_TEST) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("disable_latency_test", action.isChecked()).apply();
            // The favorites-only action may not be in the list, so the null check guards the
            // enable change.
            GuidedAction faction = findActionById(ACTION_ID_LATENCY_TEST_FOR_FAVORITES_ONLY);
            if (faction != null) {
                faction.setEnabled(!action.isChecked());
                // Changing enabled on the action alone does not redraw it; notifyActionChanged at
                // its position updates the visible row.
                notifyActionChanged(findActionPositionById(ACTION_ID_LATENCY_TEST_FOR_FAVORITES_ONLY));
            }
        } else
        if (action.getId() == ACTION_ID_LATENCY_TEST_FOR_FAVORITES_ONLY) {
            // Saves the favorites-only flag; its enabled state is set only by the latency-test
            // toggle above.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("fav_only_latency_test", action.isChecked()).apply();
        }
    }
}
