/*
 * Builds the TV home screen as a leanback browse list of card rows (connect, preferences,
 * advanced, optional news, help) and keeps the connect and VPN status cards in step with VPN state
 * events. Clicking a card starts a wizard or another activity with a request code, and
 * onActivityResult applies the returned data to the cached VPN profile and saves it through
 * ProfileManager. Every handler shares that one profile, which getVpnProfile loads or builds
 * lazily. The connect state is mirrored in view tags and in connectCardEnabled so later callbacks
 * can restore it. Several methods reach cards by fixed position in row 0 (connect card at 0,
 * server card at 1, status card at 2), so the order in which rows and cards are built must be
 * kept.
 */
package ac.vpn.androidapp.ui.fragments;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.VpnProfile;
import ac.vpn.androidapp.activities.DisconnectVPN;
import ac.vpn.androidapp.adapters.MainArrayObjectAdapter;
import ac.vpn.androidapp.adapters.NewsAdapter;
import ac.vpn.androidapp.cards.presenters.CardPresenterSelector;
import ac.vpn.androidapp.fragments.ThemedAppearanceSetter;
import ac.vpn.androidapp.helpers.cards.AllowedAppsCard;
import ac.vpn.androidapp.helpers.cards.Card;
import ac.vpn.androidapp.helpers.cards.ChartsCard;
import ac.vpn.androidapp.helpers.cards.ConnectCard;
import ac.vpn.androidapp.helpers.cards.ConnectionSettingsCard;
import ac.vpn.androidapp.helpers.cards.CredentialsCard;
import ac.vpn.androidapp.helpers.cards.CreditsCard;
import ac.vpn.androidapp.helpers.cards.DnsFilteringCard;
import ac.vpn.androidapp.helpers.cards.HelpCard;
import ac.vpn.androidapp.helpers.cards.LogCard;
import ac.vpn.androidapp.helpers.cards.NewsCard;
import ac.vpn.androidapp.helpers.cards.ProtocolPortCard;
import ac.vpn.androidapp.helpers.cards.ServerCard;
import ac.vpn.androidapp.helpers.cards.TermsCard;
import ac.vpn.androidapp.helpers.cards.ThemesCard;
import ac.vpn.androidapp.helpers.cards.VpnBehaviourCard;
import ac.vpn.androidapp.helpers.cards.VpnStatusCard;
import ac.vpn.androidapp.themed.ThemedIconHeaderItem;
import ac.vpn.androidapp.themed.ThemedIconHeaderPresenterSelector;
import ac.vpn.androidapp.themed.ThemedListRowPresenter;
import ac.vpn.androidapp.themed.wrappers.BackgroundManagerThemedWrapper;
import ac.vpn.androidapp.themed.wrappers.DrawableResourceThemedWrapper;
import ac.vpn.androidapp.ui.activities.TvAllowedAppsActivity;
import ac.vpn.androidapp.ui.activities.TvChartsActivity;
import ac.vpn.androidapp.ui.activities.TvDisconnectVPN;
import ac.vpn.androidapp.ui.activities.TvLaunchVPN;
import ac.vpn.androidapp.ui.activities.TvLogActivity;
import ac.vpn.androidapp.ui.activities.TvLogWindow;
import ac.vpn.androidapp.ui.activities.TvServerLocationsActivity;
import ac.vpn.androidapp.ui.activities.TvWebViewActivity;
import ac.vpn.androidapp.ui.activities.TvWizardActivity;
import ac.vpn.androidapp.utils.AmazonUtils;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.utils.CredentialsData;
import ac.vpn.androidapp.utils.FragmentUtils;
import ac.vpn.androidapp.utils.ProfileHelper;
import ac.vpn.androidapp.utils.ProtocolPortData;
import ac.vpn.androidapp.utils.Server;
import ac.vpn.androidapp.utils.StaticData;
import ac.vpn.androidapp.utils.TvCommonUtilities;
import ac.vpn.androidapp.utils.TvProfileHelper;
import ac.vpn.androidapp.utils.dnsfilter.DnsFilter;
import ac.vpn.androidapp.utils.openvpntype.OpenVpnType;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowHeaderPresenter;
import androidx.leanback.widget.RowPresenter;

import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Browse fragment that listens to VPN state and log events and can switch between light and dark
 * appearance; state listening is active only between onResume and onPause.
 */
public class TvMainFragment extends BrowseSupportFragment implements VpnStatus.StateListener, VpnStatus.LogListener,
        ThemedAppearanceSetter {
    /**
     * Cached profile shared by all result handlers; it stays null until getVpnProfile runs and is
     * replaced outright when a new protocol or port is chosen. connectToVPN reads this field
     * directly, so it relies on row setup having already called getVpnProfile.
     */
    private VpnProfile mVpnProfile;
    /**
     * Created in onViewCreated, restored in onStart, released in onStop and set to null in
     * onDestroy; setThemedAppearance dereferences it, so theme changes must only happen while it
     * exists.
     */
    private BackgroundManagerThemedWrapper mBackgroundManager;
    /**
     * Host callback looked up in onAttach; the theme result handler checks it for null before
     * notifying.
     */
    private ThemeChangeCallback themeChangeCallback;
    /**
     * Gate read by performConnectCardClick: clicks do nothing while it is false.
     * setCardConnectState writes it, for example to false while a connect attempt is in progress
     * and back to true when a state event or the blocked-state checker arrives.
     */
    private boolean connectCardEnabled = true;
    /**
     * Forwarded to the disconnect screen. It is set to true only by the auto-connect after a
     * server change while connected, and set back to false only in the reconnect path of the
     * disconnect result, so it keeps its last value between those points.
     */
    private boolean bypassShowingDisconnectDialog = false;
    /**
     * Handler bound to the looper of the thread that constructs the fragment; the checker runnable
     * is posted and removed only through this instance, so removeCallbacks can find every pending
     * copy.
     */
    private final Handler connectingStateBlockedHandler = new Handler();
    // Re-enables the connect card every 10 seconds while it is stuck in the connecting state
    private final Runnable connectingStateBlockedChecker = new Runnable() {
        @Override
        public void run() {
            // The finally block reschedules even when the method returns early because the view is
            // gone, so the loop ends only through stopConnectingStateBlockedChecker.
            try {
                if (getView() == null)
                    return;

                final Object buttonStateObj = getView().getTag(R.id.TAG_CONNECT_BUTTON_STATE);
                // The tag may be missing or hold another type before setCardConnectState has run;
                // anything other than an Integer is treated as no state.
                final Integer buttonState = (buttonStateObj instanceof Integer) ? (Integer) buttonStateObj : null;

                // Only the connecting state (2) is touched. Example: a click sets (2, false), so
                // the card shows the connecting title and ignores clicks; ten seconds later this
                // calls setCardConnectState(2, true), which turns the title into cancel and lets
                // the user abort.
                if (buttonState != null && buttonState == 2) {
                    setCardConnectState(buttonState, true);
                    getView().setTag(R.id.TAG_CONNECT_BUTTON_ENABLED, true);
                }
            } finally {
                startConnectingStateBlockedChecker();
            }
        }
    };

    /**
     * The first check runs ten seconds after the card enters the connecting state, not
     * immediately. A pending check is dropped first, so only one is ever queued.
     */
    private void startConnectingStateBlockedChecker() {
        connectingStateBlockedHandler.removeCallbacks(connectingStateBlockedChecker);
        connectingStateBlockedHandler.postDelayed(connectingStateBlockedChecker, 10000);
    }

    /**
     * Removes every pending post of the checker runnable, which also ends its self-rescheduling
     * loop.
     */
    private void stopConnectingStateBlockedChecker() {
        connectingStateBlockedHandler.removeCallbacks(connectingStateBlockedChecker);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Resolved once per attach; it is used later only when the themes wizard returns.
        themeChangeCallback = FragmentUtils.castToCallbackInterface(this, ThemeChangeCallback.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Makes sure a connect-on-boot profile is registered: when none is stored, the existing
        // profile from ProfileHelper is registered in its place.
        VpnProfile connectOnBootProfile = ProfileManager.getConnectOnBootProfile(getActivity());
        if (connectOnBootProfile == null) {
            connectOnBootProfile = ProfileHelper.getExistingVpnProfile(getActivity());
            ProfileManager.setConnectOnBootProfile(getActivity(), connectOnBootProfile);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters: the background manager must exist before setThemedAppearance uses it, and
        // the row adapter is installed before the theme's header presenter selector is applied.
        prepareBackgroundManager();
        setupUi();
        setupRowAdapter();
        setThemedAppearance(CommonUtilities.getTheme(getContext()));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Puts the background back after onStop released it.
        mBackgroundManager.restore();
    }

    @Override
    public void onResume() {
        super.onResume();

        // When no VPN is up, any stored connection start timestamp is dropped so that a stale time
        // is not kept; a new one is written only on the next connected event.
        if (!ProfileHelper.isConnectedToVPN(getActivity())) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            final SharedPreferences.Editor preferencesEditor = preferences.edit();
            preferencesEditor.remove("ac.vpn.androidapp.start_vpn_ts");
            preferencesEditor.apply();
        }

        // Registered here and removed in onPause, so state events reach the cards only while the
        // fragment is resumed.
        VpnStatus.addStateListener(this);
        VpnStatus.addLogListener(this);
    }

    @Override
    public void onPause() {
        // Removed in the reverse order of registration, before the superclass pauses.
        VpnStatus.removeLogListener(this);
        VpnStatus.removeStateListener(this);

        super.onPause();
    }

    @Override
    public void onStop() {
        // Released before the superclass stops, matching the restore in onStart.
        mBackgroundManager.release();
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        // The checker reads getView, so it is stopped before the view is torn down.
        stopConnectingStateBlockedChecker();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Dropped only after onStop has released it; no callback in this class touches it after
        // destruction.
        mBackgroundManager = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 100: {
                // A successful disconnect shows the card as disconnected and clickable, but only
                // while the fragment is still attached to a live activity.
                if (resultCode == Activity.RESULT_OK) {
                    if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                        setCardConnectState(1, true);
                    }
                } else {
                    // Result code 1255 from the disconnect screen leads to a reconnect: after 250
                    // ms the card is reset, the start timestamp cleared, the dialog bypass turned
                    // off and a connect click simulated, which starts a new connection once the
                    // VPN reports it is no longer connected.
                    if (resultCode == DisconnectVPN.RESULT_STOPPED_RECONNECT) {
                        // The delayed task checks again that the fragment is attached, because the
                        // activity may finish during the 250 ms wait.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                                    return;
                                }

                                setCardConnectState(1, true);

                                final SharedPreferences preferences = PreferenceManager
                                        .getDefaultSharedPreferences(getActivity());
                                final SharedPreferences.Editor preferencesEditor = preferences.edit();
                                preferencesEditor.remove("ac.vpn.androidapp.start_vpn_ts");
                                preferencesEditor.apply();

                                bypassShowingDisconnectDialog = false;
                                performConnectCardClick();
                            }
                        }, 250);
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        final Object stateObj = getView() != null ?
                                getView().getTag(R.id.TAG_CONNECT_BUTTON_STATE) :
                                null;
                        final Integer state = (stateObj instanceof Integer) ?
                                (Integer) stateObj :
                                null;
                        final Object enabledObj = getView() != null ?
                                getView().getTag(R.id.TAG_CONNECT_BUTTON_ENABLED) :
                                null;
                        final Boolean enabled = (enabledObj instanceof Boolean) ?
                                (Boolean) enabledObj :
                                null;

                        // Nothing is restored unless both tags were found with the right types and
                        // the fragment is still attached.
                        if (state != null && enabled != null && isAdded() && getActivity() != null &&
                                !getActivity().isFinishing()) {
                            setCardConnectState(state, enabled);
                        }
                    }
                }
            }
            break;
            case TvServerLocationsActivity.RC_PICK_SERVER: {
                if (resultCode == Activity.RESULT_OK) {
                    // The chosen server is compared with the one shown on the server card at
                    // position 1 of the connect row; picking the same server again changes
                    // nothing.
                    if (data != null && data.hasExtra("ac.vpn.androidapp.server")) {
                        Server currentServer = ((ServerCard) ((ListRow) getAdapter().get(0)).getAdapter().get(1))
                                .getServer();
                        Server server = data.getParcelableExtra("ac.vpn.androidapp.server");
                        if (server != null && !server.equals(currentServer)) {
                            try {
                                // If the connect row or its card adapter is missing or empty, the
                                // whole update is skipped, including the profile save below.
                                if (getAdapter() == null || getAdapter().size() == 0 ||
                                        ((ListRow) getAdapter().get(0)).getAdapter() == null ||
                                        ((ListRow) getAdapter().get(0)).getAdapter().size() == 0) {
                                    return;
                                }
                                ((ServerCard) ((ListRow) getAdapter().get(0)).getAdapter().get(1)).setServer(
                                        server);
                                ((ListRow) getAdapter().get(0)).getAdapter().notifyItemRangeChanged(1, 1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The server's host, profile name and display name are written into
                            // the profile, which is then saved so the next connect uses the new
                            // server.
                            getVpnProfile().mServerName = server.getHost();
                            getVpnProfile().mName = server.toVpnProfileName();
                            getVpnProfile().mServerNameAlias = server.getName();
                            ProfileManager.getInstance(getContext()).saveProfile(getContext(), getVpnProfile());

                            // With auto-connect on, a click is simulated 250 ms later. If a VPN is
                            // up, the bypass flag makes that click disconnect without the
                            // confirmation dialog; otherwise the click starts connecting with the
                            // updated profile.
                            if (CommonUtilities.isAutoConnectEnabled(getActivity())) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                                            return;
                                        }

                                        if (ProfileHelper.isConnectedToVPN(getActivity())) {
                                            bypassShowingDisconnectDialog = true;
                                        }
                                        performConnectCardClick();
                                    }
                                }, 250);
                            }
                        }
                    }
                }
            }
            break;
            case TvWizardActivity.RC_INPUT_CREDENTIALS: {
                if (resultCode == Activity.RESULT_OK) {
                    final CredentialsData wizardCredentialsData = data.getParcelableExtra(
                            "ac.vpn.androidapp.credentials_data");

                    // Only non-empty, complete credentials are copied into the profile; anything
                    // else leaves the stored username and passwords as they were.
                    if (wizardCredentialsData != null && !wizardCredentialsData.isEmpty() &&
                            wizardCredentialsData.isComplete()) {
                        getVpnProfile().mUsername = wizardCredentialsData.getUsername();
                        getVpnProfile().mPassword = wizardCredentialsData.getPassword();
                        getVpnProfile().mTransientPW = wizardCredentialsData.getTransientPW();
                        ProfileManager.getInstance(getContext()).saveProfile(getContext(), getVpnProfile());

                        // The returned credentials object is cleared once its values are in the
                        // profile.
                        wizardCredentialsData.clear();

                        // connectToVPN sets this extra to true when it opens the credentials
                        // wizard because credentials were missing, so saving them resumes the
                        // connect. The credentials card does not set it, so the default false
                        // applies and no connection starts.
                        final boolean autoConnect = data.getBooleanExtra(
                                "ac.vpn.androidapp.auto_connect_on_back_pressed",
                                false);
                        if (autoConnect) {
                            performConnectCardClick();
                        }
                    }
                }
            }
            break;
            case TvWizardActivity.RC_CHANGE_THEME: {
                if (resultCode == Activity.RESULT_OK) {
                    // The new theme is read back from stored settings rather than from the result
                    // intent.
                    final int theme = CommonUtilities.getTheme(getContext());
                    final ThemeChangeCallback themeChangeCallback = this.themeChangeCallback;

                    if (themeChangeCallback != null) {
                        themeChangeCallback.onThemeChanged(theme);
                    }

                    // Brand color, background drawable and header presenters are switched before
                    // the rows are rebuilt.
                    setThemedAppearance(theme);

                    final ObjectAdapter adapter = getAdapter();

                    if (adapter instanceof MainArrayObjectAdapter) {
                        // Each row's presenter and its header presenter get the new theme, so rows
                        // bound later use the new colors.
                        for (int i = 0; i < adapter.size(); i++) {
                            final Object obj = adapter.get(i);

                            if (obj != null) {
                                final Presenter p = adapter.getPresenterSelector().getPresenter(obj);

                                if (p instanceof ThemedListRowPresenter) {
                                    final ThemedListRowPresenter rowPresenter = (ThemedListRowPresenter) p;
                                    rowPresenter.setTheme(theme);

                                    final RowHeaderPresenter rowHeaderPresenter = rowPresenter.getHeaderPresenter();

                                    if (rowHeaderPresenter instanceof ThemedListRowPresenter.ThemedRowHeaderPresenter) {
                                        ((ThemedListRowPresenter.ThemedRowHeaderPresenter) rowHeaderPresenter)
                                                .setTheme(theme);
                                    }
                                }
                            }
                        }

                        ((MainArrayObjectAdapter) adapter).replaceAll(createRows());
                    }

                    final Runnable reselectTask = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Focus goes back to row 1 (preferences), item 2, which is the
                                // themes card in generatePreferencesItemsList. Any error in the
                                // reselect is only printed.
                                getRowsSupportFragment().setSelectedPosition(1, true,
                                        new ListRowPresenter.SelectItemViewHolderTask(2));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };

                    // Posting to the view queues the reselect after the pending layout from
                    // replaceAll; without a view, a main-thread handler is used.
                    if (getView() != null) {
                        getView().post(reselectTask);
                    } else {
                        final Handler handler = new Handler();
                        handler.post(reselectTask);
                    }
                }
            }
            break;
            case TvWizardActivity.RC_CHANGE_PROTOCOL_PORT: {
                if (resultCode == Activity.RESULT_OK) {
                    final ProtocolPortData wizardProtocolPortData = data.getParcelableExtra(
                            "ac.vpn.androidapp.protocol_port_data");
                    // The profile's current protocol, transport and port are packed the same way
                    // the protocol card packs them, so an unchanged wizard result compares equal
                    // and is ignored. Integer.parseInt throws if mServerPort is not a number.
                    final ProtocolPortData defaultProtocolPortData = new ProtocolPortData.Builder()
                            .openVpnType(getVpnProfile().openVpnType)
                            .useUdp(getVpnProfile().mUseUdp)
                            .port(Integer.parseInt(getVpnProfile().mServerPort))
                            .build();

                    if (wizardProtocolPortData != null &&
                            !wizardProtocolPortData.equals(defaultProtocolPortData) &&
                            wizardProtocolPortData.isValid()) {
                        // A changed, valid choice produces a fresh profile for the same server.
                        // For example, turning UDP off passes the transport string "tcp-client"
                        // together with the wizard's port.
                        final VpnProfile defaultVpnProfile = TvProfileHelper.createDefaultProfile(
                                getActivity(),
                                wizardProtocolPortData.getOpenVpnType(),
                                getVpnProfile().mServerName,
                                getVpnProfile().mServerNameAlias,
                                wizardProtocolPortData.getPort(getContext()),
                                wizardProtocolPortData.useUdp() ? "udp" : "tcp-client",
                                getVpnProfile().mName);

                        if (defaultVpnProfile != null) {
                            // Allowed apps, credentials, packet size setting and local LAN access
                            // are carried over from the old profile; the MSS value is 1155 when
                            // small packets are enabled and 0 otherwise.
                            defaultVpnProfile.mAllowedAppsVpn = getVpnProfile().mAllowedAppsVpn;
                            defaultVpnProfile.mAllowedAppsVpnAreDisallowed = getVpnProfile().mAllowedAppsVpnAreDisallowed;
                            defaultVpnProfile.mUsername = getVpnProfile().mUsername;
                            defaultVpnProfile.mPassword = getVpnProfile().mPassword;
                            defaultVpnProfile.mTransientPW = getVpnProfile().mTransientPW;
                            defaultVpnProfile.mMssFix = CommonUtilities.useSmallPackets(getActivity()) ?
                                    1155 :
                                    0;
                            defaultVpnProfile.mAllowLocalLAN = CommonUtilities.unblockLocal(
                                    getActivity());
                            // The old profile is removed before the new one is stored and cached,
                            // so only one profile stays saved.
                            ProfileManager.getInstance(getActivity()).removeProfile(
                                    getActivity(),
                                    getVpnProfile());
                            mVpnProfile = defaultVpnProfile;
                            ProfileManager.getInstance(getActivity()).saveProfile(
                                    getActivity(),
                                    mVpnProfile);
                        }

                        // The returned data is cleared whenever it differed and was valid, even
                        // when no new profile could be created.
                        wizardProtocolPortData.clear();
                    }
                }
            }
            break;
            case TvAllowedAppsActivity.RC_SELECT_ALLOWED_APPS:
                if (resultCode == Activity.RESULT_OK) {
                    // A missing extra counts as true, so the app list is then treated as
                    // disallowed apps.
                    getVpnProfile().mAllowedAppsVpnAreDisallowed = data
                            .getBooleanExtra("ac.vpn.androidapp.vpn_profile_apps_vpn_are_disallowed", true);
                    final HashSet<String> tempAllowedAppsVpnList;
                    Serializable allowedAppsVpnObjectList = null;

                    if (data != null) {
                        allowedAppsVpnObjectList = data.getSerializableExtra(
                                "ac.vpn.androidapp.vpn_allowed_apps");
                    }

                    // Only String entries of a returned HashSet are kept; nulls and other types
                    // are dropped, and a missing or differently typed extra leaves an empty set.
                    if (allowedAppsVpnObjectList != null &&
                            allowedAppsVpnObjectList instanceof HashSet<?>) {
                        tempAllowedAppsVpnList = new HashSet<>();

                        for (Object o : (HashSet<?>) allowedAppsVpnObjectList) {
                            if (o != null && o instanceof String) {
                                tempAllowedAppsVpnList.add((String) o);
                            }
                        }
                    } else {
                        tempAllowedAppsVpnList = new HashSet<>();
                    }

                    // The filtered set replaces the profile's list entirely and is saved at once.
                    getVpnProfile().mAllowedAppsVpn = tempAllowedAppsVpnList;
                    ProfileManager.getInstance(getContext()).saveProfile(getContext(), getVpnProfile());
                }
                break;
            case TvWizardActivity.RC_CHANGE_DNS_FILTERING:
                if (resultCode == Activity.RESULT_OK) {
                    final DnsFilter wizardDnsFilter = data.getParcelableExtra("ac.vpn.androidapp.dns_filter");
                    // The current settings are packed the same way the DNS card packs them, so an
                    // unchanged result compares equal and nothing is saved.
                    final DnsFilter oldDnsFilter = DnsFilter.from(getVpnProfile());

                    if (getVpnProfile() != null && wizardDnsFilter != null &&
                            !wizardDnsFilter.equals(oldDnsFilter) && wizardDnsFilter.isValid()) {
                        // With override on, DNS1 takes the filter's server, while DNS2 and the
                        // search domain are emptied. With override off, DNS2 and the search domain
                        // return to their defaults. DNS1 falls back to the default whenever the
                        // filter has no server.
                        getVpnProfile().mOverrideDNS = wizardDnsFilter != null &&
                                wizardDnsFilter.isOverrideDns();
                        getVpnProfile().mDNS1 = wizardDnsFilter != null &&
                                wizardDnsFilter.getDns() != null &&
                                wizardDnsFilter.getDns().length() > 0 ?
                                wizardDnsFilter.getDns() :
                                VpnProfile.DEFAULT_DNS1;
                        getVpnProfile().mDNS2 = wizardDnsFilter != null &&
                                wizardDnsFilter.isOverrideDns() ?
                                "" :
                                VpnProfile.DEFAULT_DNS2;
                        getVpnProfile().mSearchDomain = wizardDnsFilter != null &&
                                wizardDnsFilter.isOverrideDns() ?
                                "" :
                                "blinkt.de";
                        // An empty or missing pull filter from the wizard is stored as an empty
                        // string.
                        getVpnProfile().mPullFilter = wizardDnsFilter != null &&
                                wizardDnsFilter.getPullFilter() != null &&
                                wizardDnsFilter.getPullFilter().length() > 0 ?
                                wizardDnsFilter.getPullFilter() :
                                "";

                        ProfileManager.getInstance(getContext()).saveProfile(getContext(), getVpnProfile());
                    }
                }
                break;
        }
    }

    /**
     * Returns the cached profile, loading the stored one first. If none is stored, a default is
     * built from the default type, default server and default protocol and port entry. That
     * default is only cached here; it is saved later by whichever handler saves the profile. The
     * result is still null when any of those three pieces is missing.
     */
    private VpnProfile getVpnProfile() {
        if (mVpnProfile == null) {
            mVpnProfile = ProfileHelper.getExistingVpnProfile(getActivity());
        }

        if (mVpnProfile == null) {
            final OpenVpnType openVpnType = CommonUtilities.getDefaultOpenVpnType();
            final Server server = TvCommonUtilities.getDefaultServer(
                    getActivity(),
                    CommonUtilities.useChinaServerList(getContext()));
            final Map.Entry<String, Integer> protocolPortEntry = StaticData.getInstance()
                    .loadConfiguration(openVpnType).getDefaultProtocolPortEntry(getActivity());

            // All three defaults must be present; if not, the cache stays null and the next call
            // tries again.
            if (openVpnType != null && server != null && protocolPortEntry != null) {
                mVpnProfile = TvProfileHelper.createDefaultProfile(getActivity(), openVpnType, server,
                        protocolPortEntry, server.toVpnProfileName());
            }
        }

        return mVpnProfile;
    }

    /**
     * Background setup: one color pair and two drawables for each theme, rotated every 600000 ms
     * (ten minutes).
     */
    private void prepareBackgroundManager() {
        mBackgroundManager = new BackgroundManagerThemedWrapper.Builder(getActivity())
                .setThemedSingleColor(R.color.light_colorPrimaryDark, R.color.dark_colorPrimaryDark)
                .setThemedMultiDrawables(
                        new Integer[]{R.drawable.background_light_1, R.drawable.background_light_2},
                        new Integer[]{R.drawable.background_dark_1, R.drawable.background_dark_2})
                .setBackgroundChangeIntervalInMillis(600000L)
                .build();
    }

    private void setupUi() {
        // Headers are shown beside the rows, and Back moves focus from the rows to the headers.
        setHeadersState(HEADERS_ENABLED);
        setHeadersTransitionOnBackEnabled(true);
        setBadgeDrawable(ContextCompat.getDrawable(getContext(), R.drawable.logo_badge));

        // No title text, so only the badge drawable shows.
        setTitle(null);

        setOnItemViewClickedListener(new ItemViewClickedListener());
        setOnItemViewSelectedListener(new ItemViewSelectedListener());

        // Paired with startEntranceTransition in setupRowAdapter, which runs once the rows are in
        // the adapter.
        prepareEntranceTransition();
    }

    private void setupRowAdapter() {
        // All rows share one themed row presenter created with the theme stored at that moment.
        final MainArrayObjectAdapter adapter = new MainArrayObjectAdapter(
                new ThemedListRowPresenter(CommonUtilities.getTheme(getContext())));
        setAdapter(adapter);

        adapter.addAll(0, createRows());
        startEntranceTransition();
    }

    /**
     * Rows are always built in the same order. The news row is added only when saved news exist,
     * so the help row sits at index 3 or 4. Code that reaches rows by index uses only 0 and 1, and
     * neither moves.
     */
    private List<Row> createRows() {
        final List<Row> rows = new ArrayList<>(5);

        rows.add(createRow(
                new ThemedIconHeaderItem(
                        getString(R.string.tab_connect),
                        new DrawableResourceThemedWrapper.Builder()
                                .themedDrawableResId(R.drawable.light_ic_connect_v2, R.drawable.dark_ic_connect_v2)
                                .build()),
                generateConnectItemsList()));

        rows.add(createRow(
                new ThemedIconHeaderItem(
                        getString(R.string.tab_prefs_long),
                        new DrawableResourceThemedWrapper.Builder()
                                .themedDrawableResId(R.drawable.light_ic_prefs_v2, R.drawable.dark_ic_prefs_v2)
                                .build()),
                generatePreferencesItemsList()));

        rows.add(createRow(
                new ThemedIconHeaderItem(
                        getString(R.string.tab_advanced),
                        new DrawableResourceThemedWrapper.Builder()
                                .themedDrawableResId(R.drawable.light_ic_advanced_v2, R.drawable.dark_ic_advanced_v2)
                                .build()),
                generateAdvancedItemsList()));

        final List<Card> newsItemsList = generateNewsItemsList();

        // A null or empty news list means the row is left out instead of showing an empty row.
        if (newsItemsList != null && !newsItemsList.isEmpty()) {
            rows.add(
                    createRow(
                            new ThemedIconHeaderItem(
                                    getString(R.string.tab_news),
                                    new DrawableResourceThemedWrapper.Builder()
                                            .themedDrawableResId(R.drawable.light_ic_news_v2, R.drawable.dark_ic_news_v2)
                                            .build()),
                            newsItemsList));
        }

        rows.add(createRow(
                new ThemedIconHeaderItem(
                        getString(R.string.tab_help),
                        new DrawableResourceThemedWrapper.Builder()
                                .themedDrawableResId(R.drawable.light_ic_help_v2, R.drawable.dark_ic_help_v2)
                                .build()),
                generateHelpItemsList()));

        return rows;
    }

    /**
     * Each row gets its own item adapter and its own card presenter selector, wrapped with the
     * given header in a ListRow.
     */
    private Row createRow(HeaderItem headerItem, List<Card> cardList) {
        final CardPresenterSelector presenterSelector = new CardPresenterSelector(getContext());
        final ArrayObjectAdapter adapter = new ArrayObjectAdapter(presenterSelector);

        adapter.addAll(0, cardList);

        return new ListRow(headerItem, adapter);
    }

    /**
     * The connect row holds exactly three cards in this order: connect (0), server (1), status
     * (2). setCardConnectState, setVpnStatusCardTitleAndState and the server result handler all
     * look them up by those positions.
     */
    private List<Card> generateConnectItemsList() {
        final List<Card> itemsList = new ArrayList<>(3);

        // The first title only reflects whether a VPN is up when the rows are built; later state
        // events overwrite it through setCardConnectState.
        itemsList.add(
                new ConnectCard.Builder()
                        .title(
                                getString(
                                        ProfileHelper.isConnectedToVPN(getActivity()) ?
                                        R.string.cancel_connection :
                                        R.string.tab_connect))
                        .build());

        // The server card shows the server taken from the current profile, so this call also
        // triggers the lazy load of the profile.
        final Server server = TvCommonUtilities.getServerFromVpnProfile(
                getContext(),
                getVpnProfile(),
                CommonUtilities.useChinaServerList(getContext()));
        itemsList.add(
                new ServerCard.Builder()
                        .server(server)
                        .disableLatencyTest(true)
                        .build());

        // The status title is two lines: the status label, then connected or disconnected as of
        // build time.
        final String vpnStatusCardTitle = String.format("%s\n%s", getString(R.string.vpn_status), getString(
                ProfileHelper.isConnectedToVPN(getActivity()) ? R.string.state_connected : R.string.vpn_status_disconnected));
        final DrawableResourceThemedWrapper vpnStatusCardIcon = ProfileHelper.isConnectedToVPN(getActivity()) ?
                new DrawableResourceThemedWrapper.Builder()
                        .themedDrawableResId(R.drawable.light_ic_card_vpn_status_connected,
                                R.drawable.dark_ic_card_vpn_status_connected)
                        .build() :
                new DrawableResourceThemedWrapper.Builder()
                        .themedDrawableResId(R.drawable.light_ic_card_vpn_status_disconnected,
                                R.drawable.dark_ic_card_vpn_status_disconnected)
                        .build();

        itemsList.add(
                new VpnStatusCard.Builder()
                        .drawableResId(vpnStatusCardIcon)
                        .title(vpnStatusCardTitle)
                        .build());

        return itemsList;
    }

    /**
     * Preferences row: credentials, VPN behaviour and themes. The themes card must stay at index
     * 2, because the theme result handler reselects that position.
     */
    private List<Card> generatePreferencesItemsList() {
        final List<Card> itemsList = new ArrayList<>(3);

        itemsList.add(new CredentialsCard.Builder().title(getString(R.string.authentication_credentials)).build());
        itemsList.add(new VpnBehaviourCard.Builder().title(getString(R.string.vpnbehaviour)).build());
        itemsList.add(new ThemesCard.Builder().title(getString(R.string.themes)).build());

        return itemsList;
    }

    /**
     * Advanced row with eight cards; the terms card carries a link that openUrl opens when
     * clicked.
     */
    private List<Card> generateAdvancedItemsList() {
        final List<Card> itemsList = new ArrayList<>(8);

        itemsList.add(new ProtocolPortCard.Builder().title(getString(R.string.server_protocol_port)).build());
        itemsList.add(new DnsFilteringCard.Builder().title(getString(R.string.dns_filtering)).build());
        itemsList.add(new ConnectionSettingsCard.Builder().title(getString(R.string.generalsettings)).build());
        itemsList.add(new AllowedAppsCard.Builder().title(getString(R.string.vpn_allowed_apps)).build());
        itemsList.add(new LogCard.Builder().title(getString(R.string.log)).build());
        itemsList.add(new ChartsCard.Builder().title(getString(R.string.charts)).build());
        itemsList.add(new TermsCard.Builder().url("https://anonto.pw/?to=https://provider.example/legal")
                .title(getString(R.string.termsOfService)).build());
        itemsList.add(new CreditsCard.Builder().title(getString(R.string.credits)).build());

        return itemsList;
    }

    private List<Card> generateNewsItemsList() {
        // Returns null instead of an empty list when nothing is saved, and createRows checks for
        // that to leave out the news row.
        final List<NewsAdapter.NewsModel> newsList = CommonUtilities.getSavedNews(getContext());

        if (newsList == null || newsList.isEmpty()) {
            return null;
        }

        final List<Card> itemsList = new ArrayList<>(newsList.size());

        for (NewsAdapter.NewsModel item : newsList) {
            // Null entries in the saved list are skipped, so the row may hold fewer cards than the
            // list has entries.
            if (item == null) {
                continue;
            }

            itemsList.add(new NewsCard.Builder().newsItem(item).build());
        }

        return itemsList;
    }

    /**
     * Help row: five link cards, plus on newer platforms a sixth card that carries an explicit
     * intent instead of a link. The click handler chooses between the intent and the link by
     * whether an intent is set.
     */
    private List<Card> generateHelpItemsList() {
        final List<Card> itemsList = new ArrayList<>(5);

        itemsList.add(
                new HelpCard.Builder()
                        .url("https://leakcheck.example")
                        .drawableResId(
                                new DrawableResourceThemedWrapper.Builder()
                                        .themedDrawableResId(R.drawable.light_ic_card_ip_leak_check,
                                                R.drawable.dark_ic_card_ip_leak_check)
                                        .build())
                        .title(getString(R.string.leakage_check))
                        .build());

        itemsList.add(
                new HelpCard.Builder()
                        .url("https://anonto.pw/?to=https://provider.example/vpn-accounts")
                        .drawableResId(
                                new DrawableResourceThemedWrapper.Builder()
                                        .themedDrawableResId(R.drawable.light_ic_card_no_account,
                                                R.drawable.dark_ic_card_no_account)
                                        .build())
                        .title(getString(R.string.no_account))
                        .build());

        itemsList.add(
                new HelpCard.Builder()
                        .url("https://anonto.pw/?to=https://provider.example/tutorials")
                        .drawableResId(
                                new DrawableResourceThemedWrapper.Builder()
                                        .themedDrawableResId(R.drawable.light_ic_card_tutorials,
                                                R.drawable.dark_ic_card_tutorials)
                                        .build())
                        .title(getString(R.string.tutorials))
                        .build());

        itemsList.add(
                new HelpCard.Builder()
                        .url("https://anonto.pw/?to=https://provider.example/knowledgebase.php")
                        .drawableResId(
                                new DrawableResourceThemedWrapper.Builder()
                                        .themedDrawableResId(R.drawable.light_ic_card_knowledgebase,
                                                R.drawable.dark_ic_card_knowledgebase)
                                        .build())
                        .title(getString(R.string.knowledgebase))
                        .build());

        itemsList.add(
                new HelpCard.Builder()
                        .url("https://anonto.pw/?to=https://provider.example/support")
                        .drawableResId(
                                new DrawableResourceThemedWrapper.Builder()
                                        .themedDrawableResId(R.drawable.light_ic_card_support,
                                                R.drawable.dark_ic_card_support)
                                        .build())
                        .title(getString(R.string.support))
                        .build());


        // Only on API 23 and above is the card added that opens the apps screen of the system TV
        // settings package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final ComponentName componentName = new ComponentName("com.android.tv.settings",
                    "com.android.tv.settings.device.apps.AppsActivity");
            final Intent componentIntent = new Intent(Intent.ACTION_MAIN);
            componentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // NEW_TASK with RESET_TASK_IF_NEEDED starts the settings screen in its own task rather
            // than on top of this app's stack.
            componentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            componentIntent.setComponent(componentName);

            itemsList.add(
                    new HelpCard.Builder()
                            .intent(componentIntent)
                            .drawableResId(
                                    new DrawableResourceThemedWrapper.Builder()
                                            .themedDrawableResId(R.drawable.light_ic_baseline_battery_alert,
                                                    R.drawable.dark_ic_baseline_battery_alert)
                                            .build())
                            .title(getString(R.string.remove_from_energy_use_optimization))
                            .build());
        }

        return itemsList;
    }

    @Override
    public void setThemedAppearance(int theme) {
        // Theme 1 gets the white brand color; any other value gets the dark primary color.
        final int brandColorResId = theme == 1 ?
                R.color.tv_white :
                R.color.dark_colorPrimaryDark;

        setBrandColor(ContextCompat.getColor(getContext(), brandColorResId));

        // Needs the background manager, so this must only run between prepareBackgroundManager and
        // onDestroy.
        mBackgroundManager.setThemedDrawable(theme);
        setHeaderPresenterSelector(new ThemedIconHeaderPresenterSelector(theme));
    }

    private void openUrl(String url) {
        // Only non-empty strings matching the platform's web URL pattern are opened; anything else
        // shows a toast instead.
        if (!TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url).matches()) {
            // When the device check reports true, the page always opens in the in-app web view.
            // Elsewhere the external browser is tried first, and the web view is the fallback when
            // no activity handles the view intent.
            if (AmazonUtils.isAmazonFireTv(getContext())) {
                openUrlInWebView(url);
            } else {
                try {
                    openUrlInBrowser(url);
                } catch (ActivityNotFoundException e) {
                    openUrlInWebView(url);
                }
            }
        } else {
            Toast.makeText(getActivity(), "No application can handle this request", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Implicit ACTION_VIEW intent; the ActivityNotFoundException raised when nothing can handle it
     * reaches openUrl.
     */
    private void openUrlInBrowser(String url) throws ActivityNotFoundException {
        final Intent appIntent = new Intent(Intent.ACTION_VIEW);
        appIntent.setData(Uri.parse(url));
        startActivity(appIntent);
    }

    /**
     * The web view is started with request code 100, the same code as the disconnect screen, so
     * its result goes through the case 100 branch of onActivityResult.
     */
    private void openUrlInWebView(String url) {
        final Intent intent = new Intent(getActivity(), TvWebViewActivity.class);
        intent.putExtra("ac.vpn.androidapp.INTENT_EXTRA_URL", url);
        final ActivityOptionsCompat compat = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity());
        startActivityForResult(intent, TvWebViewActivity.RC_VIEW_URL_CONTENT, compat.toBundle());
    }

    // state: 1 = disconnected, 2 = connecting, 3 = connected
    private void setCardConnectState(final int state, final boolean cardEnabled) {
        // The blocked-state checker runs only while the card is in the connecting state; any other
        // state stops it.
        if (state == 2) {
            startConnectingStateBlockedChecker();
        } else {
            stopConnectingStateBlockedChecker();
        }

        connectCardEnabled = cardEnabled;

        final String connectCardTitle;

        switch (state) {
            case 2:
                // In the connecting state an enabled card reads cancel and a disabled one reads
                // connecting. A state outside 1 to 3 sets a null title.
                connectCardTitle = getString(cardEnabled ? R.string.cancel : R.string.state_connecting);
                break;
            case 3:
                connectCardTitle = getString(R.string.cancel_connection);
                break;
            case 1:
                connectCardTitle = getString(R.string.connect);
                break;
            default:
                connectCardTitle = null;
                break;
        }

        // State and enabled flag are stored on the view so the disconnect cancel path and the
        // checker can read them back later.
        if (getView() != null) {
            getView().setTag(R.id.TAG_CONNECT_BUTTON_ENABLED, cardEnabled);
            getView().setTag(R.id.TAG_CONNECT_BUTTON_STATE, state);
        }

        // The card update runs only if the connect row and its items exist; casts or lookups that
        // fail inside are printed and ignored, so tags and flags may already be updated when the
        // card is not.
        try {
            if (getAdapter() != null && getAdapter().size() != 0 &&
                    ((ListRow) getAdapter().get(0)).getAdapter() != null &&
                    ((ListRow) getAdapter().get(0)).getAdapter().size() != 0) {
                ((ConnectCard) ((ListRow) getAdapter().get(0)).getAdapter().get(0)).setTitle(connectCardTitle);
                ((ListRow) getAdapter().get(0)).getAdapter().notifyItemRangeChanged(0, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the status card at position 2. The text always changes; the icon changes only for
     * state 3 (connected icon) or 1 (disconnected icon), while null or 2 keep the current icon.
     */
    private void setVpnStatusCardTitleAndState(String actualVpnStatus, Integer actualConnectButtonState) {
        try {
            if (getAdapter() != null && getAdapter().size() != 0 &&
                    ((ListRow) getAdapter().get(0)).getAdapter() != null &&
                    ((ListRow) getAdapter().get(0)).getAdapter().size() != 0) {
                DrawableResourceThemedWrapper actualVpnStatusDrawableResId = null;

                if (actualConnectButtonState != null) {
                    switch (actualConnectButtonState) {
                        case 2:
                            break;
                        case 3:
                            actualVpnStatusDrawableResId = new DrawableResourceThemedWrapper.Builder()
                                    .themedDrawableResId(R.drawable.light_ic_card_vpn_status_connected,
                                            R.drawable.dark_ic_card_vpn_status_connected)
                                    .build();
                            break;
                        case 1:
                            actualVpnStatusDrawableResId = new DrawableResourceThemedWrapper.Builder()
                                    .themedDrawableResId(R.drawable.light_ic_card_vpn_status_disconnected,
                                            R.drawable.dark_ic_card_vpn_status_disconnected)
                                    .build();
                            break;
                    }
                }

                // Same two-line layout as the initial status title: the label, then the given
                // status text.
                final String actualVpnStatusText = String.format("%s\n%s", getString(R.string.vpn_status),
                        actualVpnStatus);

                ((VpnStatusCard) ((ListRow) getAdapter().get(0)).getAdapter().get(2)).setTitle(actualVpnStatusText);

                if (actualVpnStatusDrawableResId != null) {
                    ((VpnStatusCard) ((ListRow) getAdapter().get(0)).getAdapter().get(2))
                            .setDrawableResId(actualVpnStatusDrawableResId);
                }

                ((ListRow) getAdapter().get(0)).getAdapter().notifyItemRangeChanged(2, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when a connection start was requested. Without saved servers it shows the
     * sync error fragment. Without credentials it opens the credentials wizard. Both of these
     * paths reset the card to disconnected and return false.
     */
    private boolean connectToVPN() {
        final ArrayList<Server> savedServerList = TvCommonUtilities.getSavedServers(
                getActivity(),
                CommonUtilities.useChinaServerList(getContext()));

        if (savedServerList == null || savedServerList.isEmpty()) {
            setCardConnectState(1, true);

            // The error fragment goes into the activity's flErrorFragment container, replacing
            // whatever was there.
            final FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
            final FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            transaction.replace(R.id.flErrorFragment, new SyncErrorFragment());
            transaction.commit();

            return false;
        } else {
            String credentialsMessage = null;

            if (TextUtils.isEmpty(mVpnProfile.mUsername)) {
                credentialsMessage = getString(R.string.tv_empty_credentials_message, "username");
            }

            // A password counts as present if either the stored or the transient password is set.
            // Example: empty username and both passwords empty give the message for "username and
            // password"; only the username empty gives "username".
            if (TextUtils.isEmpty(mVpnProfile.mPassword) && TextUtils.isEmpty(mVpnProfile.mTransientPW)) {
                if (TextUtils.isEmpty(credentialsMessage)) {
                    credentialsMessage = getString(R.string.tv_empty_credentials_message, "password");
                } else {
                    credentialsMessage = getString(R.string.tv_empty_credentials_message, "username and password");
                }
            }

            if (!TextUtils.isEmpty(credentialsMessage)) {
                Toast.makeText(getActivity(), credentialsMessage, Toast.LENGTH_LONG).show();
                setCardConnectState(1, true);

                final Intent intent = new Intent(getActivity(), TvWizardActivity.class);
                intent.putExtra("ac.vpn.androidapp.wizard_screen_type", TvWizardActivity.ScreenType.CREDENTIALS);
                intent.putExtra("ac.vpn.androidapp.credentials_data",
                        new CredentialsData(getVpnProfile().mUsername, getVpnProfile().mPassword,
                                getVpnProfile().mTransientPW));
                // Tells the credentials result handler to simulate a connect click once valid
                // credentials are saved.
                intent.putExtra("ac.vpn.androidapp.auto_connect_on_back_pressed", true);
                final ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        getActivity());
                startActivityForResult(intent, TvWizardActivity.RC_INPUT_CREDENTIALS, optionsCompat.toBundle());

                return false;
            } else {
                // Current small-packet and local-LAN settings are copied into the profile just
                // before starting: MSS 1155 with small packets, else 0.
                mVpnProfile.mMssFix = CommonUtilities.useSmallPackets(getActivity()) ?
                        1155 :
                        0;
                mVpnProfile.mAllowLocalLAN = CommonUtilities.unblockLocal(getActivity());
                startVPN(mVpnProfile);
                return true;
            }
        }
    }

    /**
     * The profile is saved before the launch activity starts, since that activity receives only
     * the profile's UUID.
     */
    private void startVPN(VpnProfile vpnProfile) {
        ProfileManager.getInstance(getActivity()).saveProfile(getActivity(), vpnProfile);
        Intent intent = new Intent(getActivity(), TvLaunchVPN.class);
        intent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", vpnProfile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    /**
     * The parameter shadows the field of the same name. The disconnect screen's result comes back
     * under request code 100.
     */
    private void disconnectVPN(boolean bypassShowingDisconnectDialog) {
        final Intent intent = new Intent(getActivity(), TvDisconnectVPN.class);
        intent.putExtra("ac.vpn.androidapp.bypass_showing_disconnect_dialog_key", bypassShowingDisconnectDialog);
        startActivityForResult(intent, 100);
    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, VpnStatus.ConnectionStatus level) {
        if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded() && getActivity() != null && !getActivity().isFinishing()) {
                        // For levels between not connected and connected, the status text shows
                        // the event's localized message at once and keeps the current icon.
                        if (level != VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED
                                && level != VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
                            setVpnStatusCardTitleAndState(getString(localizedResId), null);
                        }

                        try {
                            // Each branch posts its card update to a new handler on the UI thread,
                            // so it runs after the current message has finished.
                            switch (level) {
                                case LEVEL_AUTH_FAILED:
                                    // The dialog uses a context wrapped with the dialog theme for
                                    // the stored app theme.
                                    final Context context = new ContextThemeWrapper(
                                            getActivity(),
                                            TvCommonUtilities.getDialogTheme(
                                                    CommonUtilities.getTheme(getActivity())));
                                    new AlertDialog.Builder(context)
                                            .setTitle("")
                                            .setMessage(getString(R.string.authentication_failed))
                                            .setCancelable(true)
                                            .setPositiveButton(getString(android.R.string.ok),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int i) {
                                                            dialog.dismiss();
                                                        }
                                                    })
                                            .show();

                                    // After an authentication failure the card returns to
                                    // disconnected and clickable.
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                                                return;
                                            }

                                            setCardConnectState(1, true);
                                        }
                                    });
                                    break;
                                case LEVEL_CONNECTED:
                                    final SharedPreferences preferences = PreferenceManager
                                            .getDefaultSharedPreferences(getActivity());
                                    final SharedPreferences.Editor preferencesEditor = preferences.edit();

                                    // The start time is written only if none is stored, so
                                    // repeated connected events keep the first timestamp; it is
                                    // removed on the not-connected level and in onResume when no
                                    // VPN is up.
                                    if (!preferences.contains("ac.vpn.androidapp.start_vpn_ts")) {
                                        preferencesEditor.putLong("ac.vpn.androidapp.start_vpn_ts",
                                                System.currentTimeMillis());
                                        preferencesEditor.apply();
                                    }

                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                                                return;
                                            }

                                            // The card switches to cancel connection, which also
                                            // stops the blocked-state checker, and the status card
                                            // gets the connected text and icon.
                                            setCardConnectState(3, true);
                                            setVpnStatusCardTitleAndState(
                                                    getString(R.string.vpn_status_connected),
                                                    3);
                                        }
                                    });
                                    break;
                                // All these levels count as connecting: the card is enabled with
                                // the cancel title so the user can abort, and the checker starts.
                                case LEVEL_START:
                                case LEVEL_CONNECTING_SERVER_REPLIED:
                                case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
                                case LEVEL_VPNPAUSED:
                                case LEVEL_NONETWORK:
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                                                return;
                                            }

                                            setCardConnectState(2, true);
                                            setVpnStatusCardTitleAndState(
                                                    getString(R.string.vpn_status_connecting),
                                                    2);
                                        }
                                    });
                                    break;
                                case LEVEL_NOTCONNECTED:
                                    final SharedPreferences p = PreferenceManager
                                            .getDefaultSharedPreferences(getActivity());
                                    final SharedPreferences.Editor e = p.edit();
                                    // The start timestamp is cleared as soon as the VPN reports
                                    // not connected.
                                    e.remove("ac.vpn.androidapp.start_vpn_ts");
                                    e.apply();

                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                                                return;
                                            }

                                            setCardConnectState(1, true);
                                            setVpnStatusCardTitleAndState(
                                                    getString(R.string.vpn_status_disconnected),
                                                    1);
                                        }
                                    });
                                    break;
                                // Any other level resets the card to disconnected; the status text
                                // keeps the localized message set above and the icon is unchanged.
                                default:
                                    new Handler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                                                return;
                                            }

                                            setCardConnectState(1, true);
                                        }
                                    });
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void newLog(VpnStatus.LogItem logItem) {
    }

    /**
     * Does nothing while the card is disabled. If a VPN is up, it disconnects. Otherwise it shows
     * connecting with the card disabled, then tries to connect, and goes back to disconnected if
     * connectToVPN returns false. On success the card stays disabled until a state event or the
     * ten-second checker enables it.
     */
    private void performConnectCardClick() {
        if (connectCardEnabled) {
            if (ProfileHelper.isConnectedToVPN(getActivity())) {
                disconnectVPN(bypassShowingDisconnectDialog);
            } else {
                setCardConnectState(2, false);
                setVpnStatusCardTitleAndState(
                        getString(R.string.state_connecting),
                        2);

                if (!connectToVPN()) {
                    setCardConnectState(1, true);
                    setVpnStatusCardTitleAndState(getString(R.string.state_disconnected),
                            1);
                }
            }
        }
    }

    /**
     * Dispatches clicks by card type. Most types open a screen with their own request code; only
     * the codes that have a case in onActivityResult feed their results back into the profile.
     */
    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(
                Presenter.ViewHolder itemViewHolder,
                Object item,
                RowPresenter.ViewHolder rowViewHolder,
                Row row) {
            // Items that are not cards, such as anything else in a row, are ignored.
            if (!(item instanceof Card)) {
                return;
            }

            final Card data = (Card) item;
            Intent intent;

            switch (data.getType()) {
                case Card.Type.CONNECT:
                    performConnectCardClick();
                    break;
                case Card.Type.SERVER:
                    // The picker receives the server derived from the current profile, which the
                    // server result handler later compares against.
                    intent = new Intent(getActivity().getBaseContext(), TvServerLocationsActivity.class);
                    intent.putExtra(
                            "ac.vpn.androidapp.server",
                            TvCommonUtilities.getServerFromVpnProfile(
                                    getContext(),
                                    getVpnProfile(),
                                    CommonUtilities.useChinaServerList(getContext())));
                    final Bundle serverBundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity())
                            .toBundle();
                    startActivityForResult(intent, TvServerLocationsActivity.RC_PICK_SERVER, serverBundle);
                    break;
                case Card.Type.VPN_STATUS:
                    intent = new Intent(getActivity(), TvWizardActivity.class);
                    intent.putExtra("ac.vpn.androidapp.wizard_screen_type", TvWizardActivity.ScreenType.VPN_STATUS);
                    final Bundle wizardBundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity())
                            .toBundle();
                    startActivityForResult(intent, TvWizardActivity.RC_VIEW_VPN_STATUS, wizardBundle);
                    break;
                case Card.Type.CREDENTIALS:
                    intent = new Intent(getActivity(), TvWizardActivity.class);
                    intent.putExtra("ac.vpn.androidapp.wizard_screen_type", TvWizardActivity.ScreenType.CREDENTIALS);
                    // Current credentials are passed in so the wizard can show them; no
                    // auto-connect extra is set, so saving does not start a connection.
                    intent.putExtra("ac.vpn.androidapp.credentials_data",
                            new CredentialsData(
                                    getVpnProfile().mUsername,
                                    getVpnProfile().mPassword,
                                    getVpnProfile().mTransientPW));
                    final Bundle credentialsBundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity())
                            .toBundle();
                    startActivityForResult(intent, TvWizardActivity.RC_INPUT_CREDENTIALS, credentialsBundle);
                    break;
                case Card.Type.VPN_BEHAVIOUR:
                    intent = new Intent(getActivity(), TvWizardActivity.class);
                    intent.putExtra("ac.vpn.androidapp.wizard_screen_type", TvWizardActivity.ScreenType.VPN_BEHAVIOUR);
                    final Bundle vpnBehaviourBundle = ActivityOptionsCompat
                            .makeSceneTransitionAnimation(getActivity())
                            .toBundle();
                    startActivityForResult(intent, TvWizardActivity.RC_CHANGE_VPN_BEHAVIOUR, vpnBehaviourBundle);
                    break;
                case Card.Type.THEMES:
                    intent = new Intent(getActivity(), TvWizardActivity.class);
                    intent.putExtra("ac.vpn.androidapp.wizard_screen_type", TvWizardActivity.ScreenType.THEMES);
                    final Bundle themesBundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity())
                            .toBundle();
                    startActivityForResult(intent, TvWizardActivity.RC_CHANGE_THEME, themesBundle);
                    break;
                case Card.Type.PROTOCOL_PORT:
                    intent = new Intent(getActivity(), TvWizardActivity.class);
                    intent.putExtra("ac.vpn.androidapp.wizard_screen_type", TvWizardActivity.ScreenType.PROTOCOL_PORT);
                    // Current protocol, transport and port are passed in; the result handler
                    // rebuilds the same object to detect whether anything changed.
                    intent.putExtra("ac.vpn.androidapp.protocol_port_data",
                            new ProtocolPortData.Builder()
                                    .openVpnType(getVpnProfile().openVpnType)
                                    .useUdp(getVpnProfile().mUseUdp)
                                    .port(Integer.parseInt(getVpnProfile().mServerPort))
                                    .build());
                    final Bundle protocolPortBundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity())
                            .toBundle();
                    startActivityForResult(intent, TvWizardActivity.RC_CHANGE_PROTOCOL_PORT, protocolPortBundle);
                    break;
                case Card.Type.CONNECTION_SETTINGS:
                    intent = new Intent(getActivity(), TvWizardActivity.class);
                    intent.putExtra("ac.vpn.androidapp.wizard_screen_type", TvWizardActivity.ScreenType.CONNECTION_SETTINGS);
                    final Bundle connectionSettingsBundle = ActivityOptionsCompat
                            .makeSceneTransitionAnimation(getActivity())
                            .toBundle();
                    startActivityForResult(intent, TvWizardActivity.RC_CHANGE_CONNECTION_SETTINGS, connectionSettingsBundle);
                    break;
                case Card.Type.ALLOWED_APPS:
                    intent = new Intent(getActivity().getBaseContext(), TvAllowedAppsActivity.class);
                    // Current allowed apps and their mode are passed in, and the picker returns
                    // them under the same extra keys that the result handler reads.
                    intent.putExtra("ac.vpn.androidapp.vpn_profile_apps_vpn_are_disallowed",
                            getVpnProfile().mAllowedAppsVpnAreDisallowed);
                    intent.putExtra("ac.vpn.androidapp.vpn_allowed_apps",
                            getVpnProfile().mAllowedAppsVpn);
                    final Bundle allowedAppsBundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity())
                            .toBundle();
                    startActivityForResult(intent, TvAllowedAppsActivity.RC_SELECT_ALLOWED_APPS, allowedAppsBundle);
                    break;
                case Card.Type.LOG:
                    intent = new Intent(getActivity().getBaseContext(), TvLogWindow.class);
                    final Bundle logWindowBundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity())
                            .toBundle();
                    startActivityForResult(intent, TvLogActivity.RC_VIEW_LOG, logWindowBundle);
                    break;
                case Card.Type.CHARTS:
                    intent = new Intent(getActivity().getBaseContext(), TvChartsActivity.class);
                    final Bundle chartWindowBundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity())
                            .toBundle();
                    startActivityForResult(intent, TvChartsActivity.RC_VIEW_CHARTS, chartWindowBundle);
                    break;
                case Card.Type.ALWAYS_ON_VPN:
                    // Opens the system VPN settings, passing this fragment along with its activity
                    // and context.
                    TvCommonUtilities.openVpnSettings(getContext(), getActivity(), TvMainFragment.this);
                    break;
                case Card.Type.TERMS:
                    // Terms card: the stored link goes through openUrl, which checks and opens it.
                    openUrl(((TermsCard) data).getUrl());
                    break;
                case Card.Type.CREDITS:
                    intent = new Intent(getActivity(), TvWizardActivity.class);
                    intent.putExtra("ac.vpn.androidapp.wizard_screen_type", TvWizardActivity.ScreenType.CREDITS);
                    final Bundle creditsBundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity())
                            .toBundle();
                    startActivityForResult(intent, TvWizardActivity.RC_VIEW_CREDITS, creditsBundle);
                    break;
                case Card.Type.NEWS:
                    final NewsCard newsCard = (NewsCard) data;

                    // News items without a link do nothing when clicked.
                    if (newsCard.getNewsItem().hasUrl()) {
                        openUrl(newsCard.getNewsItem().getUrl());
                    }
                    break;
                case Card.Type.HELP:
                    final HelpCard helpCard = (HelpCard) data;
                    final Intent helpIntent = helpCard.getIntent();

                    if (helpIntent != null) {
                        // The help intent is checked against the package manager first, and
                        // starting it is also guarded, so a missing settings screen shows a toast
                        // in both cases.
                        if (helpIntent.resolveActivity(getContext().getPackageManager()) == null) {
                            Toast.makeText(
                                    getContext(),
                                    getString(R.string.remove_from_energy_use_optimization_unable_to_redirect),
                                    Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            try {
                                startActivity(helpIntent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(
                                        getContext(),
                                        getString(R.string.remove_from_energy_use_optimization_unable_to_redirect),
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    } else {
                        // Help cards without an intent open their link instead.
                        openUrl(helpCard.getUrl());
                    }
                    break;
                case Card.Type.DNS_FILTERING:
                    intent = new Intent(getActivity(), TvWizardActivity.class);
                    intent.putExtra("ac.vpn.androidapp.wizard_screen_type", TvWizardActivity.ScreenType.DNS_FILTERING);
                    // The current DNS settings are sent in the same packed form that the result
                    // handler compares against.
                    intent.putExtra("ac.vpn.androidapp.dns_filter", DnsFilter.from(getVpnProfile()));
                    final Bundle dnsFilteringBundle = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity())
                            .toBundle();
                    startActivityForResult(intent, TvWizardActivity.RC_CHANGE_DNS_FILTERING, dnsFilteringBundle);
                    break;
            }
        }
    }

    /**
     * Records news as seen as soon as a news card gets focus, without waiting for a click.
     */
    private final class ItemViewSelectedListener implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                   RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (!(item instanceof Card)) {
                return;
            }

            final Card data = (Card) item;

            // Type 15 is the news card type, the same type the click handler opens links for.
            if (data.getType() == Card.Type.NEWS) {
                TvCommonUtilities.saveSeenNewsId(getActivity(), ((NewsCard) data).getNewsItem().getId());
            }
        }
    }

    /**
     * Implemented by whoever should react to theme changes; it is called with the new theme value
     * after the themes wizard returns OK.
     */
    public interface ThemeChangeCallback {
        void onThemeChanged(int theme);
    }
}
