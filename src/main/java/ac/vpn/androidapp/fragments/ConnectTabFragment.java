/*
 * Runs the VPN connect screen: it shows status, elapsed time, traffic, IP and location, and
 * collects the server, OpenVPN type, protocol/port and DNS filter used to connect. A button tap
 * either builds or updates the default VpnProfile and launches LaunchVPN, or starts DisconnectVPN
 * when already connected. VpnStatus state and byte-count callbacks, registered on attach and
 * removed on detach, move the button between three states through setBtnConnectState. Server lists
 * and IP lookups go through ApiClientService and return to two result receivers with their own
 * retry counters. Choices are saved on stop and restored first when the spinners and server view
 * are filled.
 */
package ac.vpn.androidapp.fragments;

import ac.vpn.androidapp.LaunchVPN;
import ac.vpn.androidapp.R;
import ac.vpn.androidapp.VpnProfile;
import ac.vpn.androidapp.activities.DisconnectVPN;
import ac.vpn.androidapp.activities.LogWindow;
import ac.vpn.androidapp.activities.ServerLocationsActivity;
import ac.vpn.androidapp.adapters.DnsFilteringSpinnerAdapter;
import ac.vpn.androidapp.adapters.OpenVpnTypeSpinnerAdapter;
import ac.vpn.androidapp.adapters.ProtocolPortSpinnerAdapter;
import ac.vpn.androidapp.utils.ApiClientService;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.utils.Connection;
import ac.vpn.androidapp.utils.ImplementedEntry;
import ac.vpn.androidapp.utils.ProfileHelper;
import ac.vpn.androidapp.utils.Server;
import ac.vpn.androidapp.utils.ServersSyncTriggerType;
import ac.vpn.androidapp.utils.SpinnerInteractionListener;
import ac.vpn.androidapp.utils.StaticData;
import ac.vpn.androidapp.utils.dnsfilter.DisabledDnsFilter;
import ac.vpn.androidapp.utils.dnsfilter.DnsFilter;
import ac.vpn.androidapp.utils.dnsfilter.SecureDnsFilter;
import ac.vpn.androidapp.utils.dnsfilter.SecurePlusLocalStreamingDnsFilter;
import ac.vpn.androidapp.utils.openvpntype.OpenVpnType;
import ac.vpn.androidapp.views.ServerLocationView;
import ac.vpn.androidapp.views.ThemedChronometer;
import ac.vpn.androidapp.views.ThemedLinearLayout;
import ac.vpn.androidapp.views.ThemedTextView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import de.blinkt.openvpn.core.OpenVpnService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

//TODO: implement a formal state machine instead of this patchwork of booleans?

@SuppressWarnings("deprecation")
public class ConnectTabFragment extends Fragment implements VpnStatus.StateListener, VpnStatus.ByteCountListener, ThemedAppearanceSetter {

    public static final String TAG = "connect_tab";

    /**
     * Integer constants for the three button states. Fields of an annotation type are implicitly
     * public static final, and the annotation marks setBtnConnectState's state parameter. The
     * current value is also stored in the button's TAG_CONNECT_BUTTON_STATE tag so the
     * blocked-state checker and onActivityResult can read it back.
     */
    public @interface ConnectButtonState {
        int DISCONNECTED = 1;
        int CONNECTING = 2;
        int CONNECTED = 3;
    }

    /**
     * View references bound in onViewCreated. setThemedAppearance dereferences many of them
     * without null checks, so it may only run after they are bound.
     */
    private LinearLayout llConnectionStatus;
    private ThemedTextView tvStatus;
    private LinearLayout llDuration;
    private ThemedChronometer chronoDuration;
    private LinearLayout llUploadSpeed;
    private ThemedTextView tvUploadLabel;
    private ThemedTextView tvUploadSpeed;
    private LinearLayout llDownloadSpeed;
    private ThemedTextView tvDownloadLabel;
    private ThemedTextView tvDownloadSpeed;
    private ThemedLinearLayout llLocation;
    private ProgressBar pbLocation;
    private ThemedLinearLayout llIpAddress;
    private ProgressBar pbIpAddress;
    private ThemedTextView tvLocationLabel;
    private ThemedTextView tvLocation;
    private ThemedTextView tvIpLeakCheck;
    private ThemedTextView tvIpAddressLabel;
    private ThemedTextView tvIpAddress;
    private ThemedTextView tvConnectionLog;
    private ImageView ivConnectProgress;
    private Animation connectProgressAnimation;
    private ImageButton mBtnConnect;
    private ThemedLinearLayout llServerLocation;
    private ThemedTextView tvServerLocationLabel;
    private ThemedTextView tvProtocolLabel;
    private ThemedTextView tvPortLabel;
    private ServerLocationView mServerLocation;
    private ThemedLinearLayout llNoAvailableServers;
    private ThemedTextView tvNoAvailableServers;
    private Spinner mOpenVpnType;
    private Spinner mProtocolPort;
    private Spinner mDnsFiltering;
    private LinearLayout llDnsFilteringContainer;
    private ThemedTextView tvDnsFilteringLabel;

    /**
     * Created once per attach and passed to ApiClientService with each request; onDetach clears
     * their callbacks and drops them.
     */
    private ApiClientService.RestResultReceiver getServersApiResultReceiver;
    private ApiClientService.RestResultReceiver getLocationInfoApiResultReceiver;

    /**
     * Set by whichever onAttach overload runs first, so listener registration and receiver
     * creation happen once per attach; onDetach resets it for the next attach.
     */
    private boolean isAttachedDone = false;

    /**
     * Set after the first loadServerList so onResume does not load again. It is never cleared, and
     * setRetainInstance keeps it across configuration changes.
     */
    private boolean isServerListLoaded = false;

    private ImageView ivConnectIcon;
    private ThemedTextView tvDisconnectActionHint;

    /**
     * Compile-time switch for the rotating progress image and for the icon that shows only while
     * disconnected.
     */
    private static final boolean USE_CONNECT_PROGRESS = true;

    /**
     * Request code for DisconnectVPN; onActivityResult uses it to tell disconnect results apart
     * from server-selection results.
     */
    public static final int DISCONNECT_VPN_REQUEST_CODE = 100;

    /**
     * Kept as a field so onActivityResult can set its bypass flag right before a programmatic
     * performClick.
     */
    private ConnectButtonClickListener connectButtonClickListener;

    /**
     * A Handler built without arguments binds to the looper of the thread that constructs the
     * fragment, so the checker below runs on that thread.
     */
    private Handler connectingStateBlockedHandler = new Handler();
    //periodically re-enables the connect button while it stays in the connecting state so the user can cancel
    private Runnable connectingStateBlockedChecker = new Runnable() {
        // Runs every 10 seconds once started. If the tagged state is still CONNECTING, it shows
        // the hint and re-enables the button, which setBtnConnectState disabled for that state, so
        // the user can cancel. The finally block always re-posts, so the loop ends only when
        // stopConnectingStateBlockedChecker removes it.
        public void run() {
            try {
                if (mBtnConnect != null) {
                    // The tag may be absent or of another type; the instanceof test turns both
                    // cases into null instead of a ClassCastException.
                    Object connectButtonState = mBtnConnect.getTag(R.id.TAG_CONNECT_BUTTON_STATE);
                    Integer intCbs = (connectButtonState instanceof Integer ? (Integer) connectButtonState : null);
                    if (intCbs != null && intCbs == ConnectButtonState.CONNECTING) {
                        if (tvDisconnectActionHint != null) {
                            tvDisconnectActionHint.setVisibility(View.VISIBLE);
                        }
                        mBtnConnect.setEnabled(true);
                        // Keeps the enabled tag in step with the view, so a cancelled disconnect
                        // dialog later restores the button as enabled.
                        mBtnConnect.setTag(R.id.TAG_CONNECT_BUTTON_ENABLED, true);
                    }
                }
            } finally {
                if (connectingStateBlockedHandler != null) {
                    connectingStateBlockedHandler.postDelayed(this, 10000L);
                }
            }
        }
    };
    
    /**
     * Schedules the first check 10 seconds ahead; setBtnConnectState calls it every time the state
     * becomes CONNECTING.
     */
    private void startConnectingStateBlockedChecker() {
        if (connectingStateBlockedHandler != null && connectingStateBlockedChecker != null) {
            connectingStateBlockedHandler.postDelayed(connectingStateBlockedChecker, 10000L);
        }
    }
    
    /**
     * Removes every pending run of the checker; called for any state other than CONNECTING and on
     * detach.
     */
    private void stopConnectingStateBlockedChecker() {
        if (connectingStateBlockedHandler != null) {
            connectingStateBlockedHandler.removeCallbacks(connectingStateBlockedChecker);
        }
    }

    /**
     * Registers for VPN state and byte-count updates and creates both API result receivers: the
     * server-list receiver gets a NoRetryRetryPolicy and the location receiver a RetryPolicy(3,
     * 2000L, 2). Both overloads share the isAttachedDone guard, so if both run during one attach
     * the setup still happens once.
     */
    @SuppressWarnings({"deprecation", "RedundantSuppression"})
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!isAttachedDone) {
            VpnStatus.addStateListener(this);
            VpnStatus.addByteCountListener(this);

            getServersApiResultReceiver = new GetServersApiResultReceiver(new Handler(), new ApiClientService.NoRetryRetryPolicy());

            getLocationInfoApiResultReceiver = new GetLocationInfoApiResultReceiver(new Handler(), new ApiClientService.RetryPolicy(3, 2000L, 2));
        }

        // Set even when the setup was skipped, so a second overload in the same attach does
        // nothing.
        isAttachedDone = true;
    }

    /**
     * Entry point taking an Activity, with the same guarded setup as onAttach(Context).
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!isAttachedDone) {
            VpnStatus.addStateListener(this);
            VpnStatus.addByteCountListener(this);

            getServersApiResultReceiver = new GetServersApiResultReceiver(new Handler(), new ApiClientService.NoRetryRetryPolicy());

            getLocationInfoApiResultReceiver = new GetLocationInfoApiResultReceiver(new Handler(), new ApiClientService.RetryPolicy(3, 2000L, 2));
        }

        isAttachedDone = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so fields such as isServerListLoaded
        // and the receivers survive while the view is rebuilt.
        setRetainInstance(true);

        // Seeds the connect-on-boot profile only when none is set, passing whatever
        // getExistingVpnProfile returns, which may be null before any profile exists.
        if (ProfileManager.getConnectOnBootProfile(getActivity()) == null) {
            VpnProfile defaultVpnProfile = ProfileHelper.getExistingVpnProfile(getActivity());
            ProfileManager.setConnectOnBootProfile(getActivity(), defaultVpnProfile);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab_connect, container, false);
    }

    /**
     * Binds every view, restores the chronometer and last known location, picks the button state
     * from the live VPN status, fills the three spinners and the server view from saved choices,
     * and applies the theme last. The spinner steps run in order because setProtocolPortAdapter
     * reads the OpenVPN type spinner's selection, so setOpenVpnType must come first.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        llConnectionStatus = (LinearLayout) view.findViewById(R.id.llConnectionStatus);
        llConnectionStatus.setVisibility(View.VISIBLE);

        tvStatus = (ThemedTextView) view.findViewById(R.id.tvStatus);
        // In the light theme the status text is white while disconnected and dark gray otherwise;
        // setBtnConnectState and setThemedAppearance apply the same rule.
        if (getContext() != null && CommonUtilities.getTheme(getContext()) == PreferencesTabFragment.Theme.LIGHT) {
            int isConnectedToVpn = ProfileHelper.isConnectedToVPN(getActivity()) ? ConnectButtonState.CONNECTED : ConnectButtonState.DISCONNECTED;
            int tvStatusColorID = isConnectedToVpn == ConnectButtonState.DISCONNECTED ? android.R.color.white : R.color.gray_2d3854;
            tvStatus.setTextColor(ContextCompat.getColor(getContext(), tvStatusColorID));
        }

        llDuration = (LinearLayout) view.findViewById(R.id.llDuration);
        llDuration.setVisibility(ProfileHelper.isConnectedToVPN(getActivity()) ? View.VISIBLE : View.GONE);

        chronoDuration = (ThemedChronometer) view.findViewById(R.id.chronoDuration);
        //get the connection start time and set it for chronometer to show the correct duration
        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The stored start time is a wall-clock value, written on the first LEVEL_CONNECTED and
        // removed by onResume and LEVEL_NOTCONNECTED when no VPN is up.
        if (shp.contains("ac.vpn.androidapp.start_vpn_ts")) {
            chronoDuration.setBase(shp.getLong("ac.vpn.androidapp.start_vpn_ts", 0));
        } else {
            //just set the current time and start the chronometer as a default fallback if there is no start connection timestamp saved to preferences
            chronoDuration.setBase(System.currentTimeMillis());
        }
        //to be able to set the format of the chronometer
        chronoDuration.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // The base is a System.currentTimeMillis value, not the elapsed-realtime clock a
                // Chronometer normally uses, so the listener rewrites the text on each tick. For
                // example, a base of 12:00:00 and a current time of 12:01:05 differ by 65000 ms,
                // and 65 seconds go to getDurationString.
                chronometer.setText(CommonUtilities.getDurationString((System.currentTimeMillis() - chronometer.getBase()) / 1000));
            }
        });
        // Started even while disconnected; llDuration is hidden then, so the ticking is not
        // visible.
        chronoDuration.start();

        llUploadSpeed = (LinearLayout) view.findViewById(R.id.llUploadSpeed);
        // Traffic rows stay hidden until updateByteCount produces non-empty text for them.
        llUploadSpeed.setVisibility(View.GONE);

        tvUploadLabel = (ThemedTextView) view.findViewById(R.id.tvUploadLabel);
        tvUploadSpeed = (ThemedTextView) view.findViewById(R.id.tvUploadSpeed);

        llDownloadSpeed = (LinearLayout) view.findViewById(R.id.llDownloadSpeed);
        llDownloadSpeed.setVisibility(View.GONE);

        tvDownloadLabel = (ThemedTextView) view.findViewById(R.id.tvDownloadLabel);
        tvDownloadSpeed = (ThemedTextView) view.findViewById(R.id.tvDownloadSpeed);

        llLocation = (ThemedLinearLayout) view.findViewById(R.id.llLocation);
        pbLocation = (ProgressBar) view.findViewById(R.id.pbLocation);
        // Lookup spinners start hidden; showGeolocationProgress decides when they appear.
        pbLocation.setVisibility(View.GONE);

        llIpAddress = (ThemedLinearLayout) view.findViewById(R.id.llIpAddress);
        pbIpAddress = (ProgressBar) view.findViewById(R.id.pbIpAddress);
        pbIpAddress.setVisibility(View.GONE);

        tvLocationLabel = (ThemedTextView) view.findViewById(R.id.tvLocationLabel);
        tvLocation = (ThemedTextView) view.findViewById(R.id.tvLocation);

        tvIpLeakCheck = (ThemedTextView) view.findViewById(R.id.tvIpLeakCheck);
        tvIpLeakCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpTabFragment.openUrlInBrowser(getContext(), "https://ipcheck.example");
            }
        });

        tvIpAddressLabel = (ThemedTextView) view.findViewById(R.id.tvIpAddressLabel);
        tvIpAddress = (ThemedTextView) view.findViewById(R.id.tvIpAddress);

        tvConnectionLog = (ThemedTextView) view.findViewById(R.id.tvConnectionLog);
        tvConnectionLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // REORDER_TO_FRONT brings an existing log window forward instead of stacking a
                // second one.
                Intent showLog = new Intent(getActivity(), LogWindow.class);
                showLog.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(showLog);
            }
        });

        // Shows the cached country and IP at once, or "-" for both when nothing is cached, and
        // queries the API only in that no-cache case; later lookups are triggered by VPN state
        // changes.
        Connection lastKnownLocationInfo = CommonUtilities.getLastKnownLocationInfo(getContext());
        adjustLocationInfoLayout(lastKnownLocationInfo, "-");
        if (lastKnownLocationInfo == null) {
            getConnectionInfo();
        }

        ivConnectProgress = (ImageView) view.findViewById(R.id.ivConnectProgress);
        ivConnectProgress.setVisibility(View.GONE);
        // If loading fails, connectProgressAnimation stays null, and startConnectProgressAnimation
        // then never shows the progress image.
        try {
            connectProgressAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.btn_connecting_progress_rotate);
        } catch (Exception | OutOfMemoryError e) {
            //dont use the progressbar if there is no sufficient memory to load it
            ivConnectProgress.setVisibility(View.GONE);
            System.gc();
        }

        ivConnectIcon = view.findViewById(R.id.ivConnectIcon);

        tvDisconnectActionHint = view.findViewById(R.id.tvDisconnectActionHint);

        mBtnConnect = (ImageButton) view.findViewById(R.id.bConnect);
        //set connect button state according to whether the VPN is connected or not
        int isConnectedToVpn = ProfileHelper.isConnectedToVPN(getActivity()) ? ConnectButtonState.CONNECTED : ConnectButtonState.DISCONNECTED;
        // Enabled in both cases; the state comes from ProfileHelper's live check, not from saved
        // tags.
        setBtnConnectState(isConnectedToVpn, true);
        // Starts with the bypass off so taps while connected take the normal disconnect path. The
        // same object is registered as the touch listener, so every real touch clears any bypass
        // before the click runs.
        connectButtonClickListener = new ConnectButtonClickListener(false);
        mBtnConnect.setOnTouchListener(connectButtonClickListener);
        mBtnConnect.setOnClickListener(connectButtonClickListener);

        LinearLayout llProtocolPort = (LinearLayout) view.findViewById(R.id.llProtocolPort);
        // A preference controls only visibility; the spinner is filled even when hidden, so
        // connectToVPN always finds a selection in it.
        llProtocolPort.setVisibility(CommonUtilities.useProtocolPortInConnectTab(getActivity()) ? View.VISIBLE : View.GONE);

        llServerLocation = (ThemedLinearLayout) view.findViewById(R.id.llServerLocation);
        tvServerLocationLabel = (ThemedTextView) view.findViewById(R.id.tvServerLocationLabel);
        tvProtocolLabel = (ThemedTextView) view.findViewById(R.id.tvProtocolLabel);
        tvPortLabel = (ThemedTextView) view.findViewById(R.id.tvPortLabel);

        mOpenVpnType = (Spinner) view.findViewById(R.id.spinnerOpenVpnType);
        // One object receives both touches and selections; its onUserItemSelected callback
        // rebuilds the protocol/port list.
        mOpenVpnType.setOnTouchListener(openVpnTypeSpinnerInteractionListener);
        mOpenVpnType.setOnItemSelectedListener(openVpnTypeSpinnerInteractionListener);
        setOpenVpnTypeAdapter();
        setOpenVpnType();

        mProtocolPort = (Spinner) view.findViewById(R.id.spinnerProtocolPort);
        // The adapter is built from the OpenVPN type just selected, then positioned from saved
        // data.
        setProtocolPortAdapter();
        setProtocolPort();

        llDnsFilteringContainer = (LinearLayout) view.findViewById(R.id.llDnsFilteringContainer);
        // The DNS filter row is hidden, yet its spinner is filled below and its selection still
        // feeds connectToVPN.
        llDnsFilteringContainer.setVisibility(View.GONE);

        tvDnsFilteringLabel = (ThemedTextView) view.findViewById(R.id.tvDnsFilteringLabel);
        mDnsFiltering = (Spinner) view.findViewById(R.id.spinnerDnsFiltering);
        setDnsFilteringAdapter();
        setDnsFiltering();

        mServerLocation = (ServerLocationView) view.findViewById(R.id.server_location);

        llNoAvailableServers = (ThemedLinearLayout) view.findViewById(R.id.llNoAvailableServers);
        tvNoAvailableServers = (ThemedTextView) view.findViewById(R.id.tvNoAvailableServers);

        // The overlay opens the server picker with the current server; the chosen server comes
        // back in onActivityResult under ServerLocationsActivity.REQUEST_CODE.
        view.findViewById(R.id.flServersClickInterceptor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent selectServerIntent = new Intent(getActivity(), ServerLocationsActivity.class);
                selectServerIntent.putExtra("ac.vpn.androidapp.server", mServerLocation != null ? mServerLocation.getServer() : null);
                startActivityForResult(selectServerIntent, ServerLocationsActivity.REQUEST_CODE);
            }
        });

        // Loads now when attached; otherwise onResume loads later because isServerListLoaded is
        // still false.
        if (isAdded()) {
            loadServerList();
        }

        // Must be the last step because it touches every bound view and adapter without null
        // checks.
        setThemedAppearance(CommonUtilities.getTheme(getActivity()));
    }

    /**
     * Uses the saved list when an automatic sync is not due and the list is non-empty; otherwise
     * it requests a fresh list, whose receiver later calls setServerLocation. A null or empty
     * saved list always forces the request.
     */
    @SuppressWarnings("all")
    private void loadServerList () {
        ArrayList<Server> servers = CommonUtilities.getSavedServers(getActivity());
        if (!CommonUtilities.isServersSyncNeeded(getActivity(), ServersSyncTriggerType.AUTOMATIC) && servers != null && !servers.isEmpty()) {
            setServerLocation();
        } else {
            getServerList();
        }
        // Marked as loaded once the request is queued rather than when it succeeds, so a failed
        // fetch is not repeated by onResume.
        isServerListLoaded = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        //remove the VPN connection timestamp from preferences when there is no VPN connection currently and this screen is resumed
        //this sets the chronometer to 00:00:00 for the next screen show (since the preferences are evaluated when the chronometer is initialized)
        if (!ProfileHelper.isConnectedToVPN(getActivity())) {
            SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = shp.edit();
            editor.remove("ac.vpn.androidapp.start_vpn_ts");
            editor.apply();
        }

        // Covers the case where onViewCreated ran before the fragment was added and skipped the
        // load.
        if (isAdded() && !isServerListLoaded) {
            loadServerList();
        }
    }

    /**
     * Writes the four current choices to temporary storage so the next setOpenVpnType,
     * setProtocolPort, setDnsFiltering and setServerLocation calls restore them first. The casts
     * assume the adapters return OpenVpnType, a Map.Entry of protocol and port, and DnsFilter.
     */
    @Override
    public void onStop() {
        //save values of controls from the connect screen when this screen enters the stopped state
        ServerLocationView serverLocationView = mServerLocation;
        Server currentServer = serverLocationView != null ? serverLocationView.getServer() : null;
        OpenVpnType currentOpenVpnType = (OpenVpnType) mOpenVpnType.getSelectedItem();
        Map.Entry<String, Integer> currentProtocolPort = (Map.Entry<String, Integer>) mProtocolPort.getSelectedItem();
        DnsFilter currentDnsFilter = (DnsFilter) mDnsFiltering.getSelectedItem();
        CommonUtilities.saveTmpConnectData(getActivity(), currentServer, currentOpenVpnType, currentProtocolPort, currentDnsFilter);

        // super.onStop is called only after the views have been read.
        super.onStop();
    }

    /**
     * One try covers all cleanup, so an exception skips the remaining cleanup steps but never the
     * flag reset and super.onDetach that follow it.
     */
    @Override
    public void onDetach() {
        try {
            if (getServersApiResultReceiver != null) {
                // Drops the callback set in the receiver's constructor before releasing the
                // receiver, so results arriving later are not handed to this fragment.
                getServersApiResultReceiver.setReceiver(null);
                getServersApiResultReceiver = null;
            }

            if (getLocationInfoApiResultReceiver != null) {
                getLocationInfoApiResultReceiver.setReceiver(null);
                getLocationInfoApiResultReceiver = null;
            }

            VpnStatus.removeStateListener(this);
            VpnStatus.removeByteCountListener(this);

            if (chronoDuration != null) {
                chronoDuration.stop();
            }

            stopConnectingStateBlockedChecker();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Lets the next attach register the listeners and create the receivers again.
        isAttachedDone = false;
        super.onDetach();
    }

    private void setOpenVpnTypeAdapter() {
        OpenVpnTypeSpinnerAdapter ovtAdapter;
        ovtAdapter = new OpenVpnTypeSpinnerAdapter(getActivity(), CommonUtilities.getTheme(getActivity()));
        mOpenVpnType.setAdapter(ovtAdapter);
    }

    /**
     * Picks the spinner position in priority order: the temporarily saved type, then the existing
     * profile's type, then position 0. Each step matches with equals and stops at the first hit; a
     * missing or empty adapter leaves the spinner untouched.
     */
    @SuppressWarnings("unchecked")
    private void setOpenVpnType() {
        OpenVpnTypeSpinnerAdapter ovtAdapter = mOpenVpnType != null ? (OpenVpnTypeSpinnerAdapter) mOpenVpnType.getAdapter() : null;
        if (ovtAdapter == null || ovtAdapter.isEmpty()) {
            return;
        }

        boolean locationToShowSet = false;

        //get the openVpnType from the saved one
        OpenVpnType cachedOpenVpnType = CommonUtilities.getTmpOpenVpnType(getActivity());
        if (cachedOpenVpnType != null) {
            for (int i = 0; i < ovtAdapter.getCount(); i++) {
                OpenVpnType openVpnType = (OpenVpnType) ovtAdapter.getItem(i);
                if (cachedOpenVpnType.equals(openVpnType)) {
                    mOpenVpnType.setSelection(i);
                    // locationToShowSet is only a found-flag here; it ends the search and skips
                    // the later fallbacks.
                    locationToShowSet = true;
                    break;
                }
            }
        }

        if (locationToShowSet) {
            return;
        }

        //get the default vpn profile connection option and use it if available and there is no tmp value for the openVpnType
        VpnProfile defaultVpnProfile = ProfileHelper.getExistingVpnProfile(getActivity());
        if (defaultVpnProfile != null) {
            for (int i = 0; i < ovtAdapter.getCount(); i++) {
                OpenVpnType openVpnType = (OpenVpnType) ovtAdapter.getItem(i);
                // A profile without a type is skipped, so a null type never matches an adapter
                // item.
                if (defaultVpnProfile.openVpnType != null && defaultVpnProfile.openVpnType.equals(openVpnType)) {
                    mOpenVpnType.setSelection(i);
                    locationToShowSet = true;
                    break;
                }
            }
        }

        if (locationToShowSet) {
            return;
        }

        //select the first openVpn type to show
        if (ovtAdapter.getCount() > 0) {
            mOpenVpnType.setSelection(0);
        }
    }

    /**
     * Rebuilds the protocol/port list from the configuration for the selected OpenVPN type, so
     * that spinner must already have a selection. Callers that need the saved choice restored must
     * call setProtocolPort afterwards, as onViewCreated does.
     */
    private void setProtocolPortAdapter() {
        OpenVpnType currentOpenVpnType = (OpenVpnType) mOpenVpnType.getSelectedItem();
        LinkedHashMap<String, Integer[]> protocolPortList = StaticData.getInstance().loadConfiguration(currentOpenVpnType).getProtocolPortList(getActivity());

        ProtocolPortSpinnerAdapter ppAdapter = new ProtocolPortSpinnerAdapter(getActivity(), protocolPortList, CommonUtilities.getTheme(getActivity()));
        mProtocolPort.setAdapter(ppAdapter);
    }

    /**
     * Treats the adapter as the protocol groups laid end to end in the map's iteration order and
     * turns a protocol and port pair into one flat position. Example: with udp:[a,b,c] then
     * tcp:[d,e] and a saved tcp/e, the udp group adds 3 to the offset, e sits at index 1 in tcp,
     * and position 4 is selected. Saved data is tried first, then the existing profile, then
     * position 0.
     */
    @SuppressWarnings("unchecked")
    private void setProtocolPort() {
        ProtocolPortSpinnerAdapter ppAdapter = mProtocolPort != null ? (ProtocolPortSpinnerAdapter) mProtocolPort.getAdapter() : null;
        if (ppAdapter == null || ppAdapter.isEmpty()) {
            return;
        }

        boolean locationToShowSet = false;

        //get the protocolPort from the saved one
        Map.Entry<String, Integer> cachedProtocolPort = CommonUtilities.getTmpProtocolPort(getActivity());
        // A saved entry with a null protocol or port counts as absent and goes straight to the
        // profile step.
        if (cachedProtocolPort != null && cachedProtocolPort.getKey() != null && cachedProtocolPort.getValue() != null) {
            int offset = 0;
            for (String protocolKey : ppAdapter.getDatalist().keySet()) {
                //get the offset for this protocol group
                if (cachedProtocolPort.getKey().equals(protocolKey)) {
                    //navigate to the proper spinner item within the current protocol group
                    for (int i = 0; i < ppAdapter.getDatalist().get(protocolKey).length; i++) {
                        int port = ppAdapter.getDatalist().get(protocolKey)[i];
                        // Boxing the int lets equals compare by value against the saved Integer.
                        if (Integer.valueOf(port).equals(cachedProtocolPort.getValue())) {
                            mProtocolPort.setSelection(offset + i);
                            locationToShowSet = true;
                            break;
                        }
                    }
                    // A matching protocol without a matching port ends no loop early; later groups
                    // have different keys, so the search falls through to the profile step.
                    if (locationToShowSet) {
                        break;
                    }
                } else {
                    //continue navigation to the proper offset for finding the correct protocol group
                    offset += ppAdapter.getDatalist().get(protocolKey).length;
                }
            }
        }

        if (locationToShowSet) {
            return;
        }

        //get the default vpn profile connection option and use it if available and there is no tmp value for the protocolPort
        VpnProfile defaultVpnProfile = ProfileHelper.getExistingVpnProfile(getActivity());
        if (defaultVpnProfile != null) {
            int offset = 0;
            for (String protocolKey : ppAdapter.getDatalist().keySet()) {
                //get the offset for this protocol group
                if (defaultVpnProfile.mUseUdp == protocolKey.equalsIgnoreCase("udp")) {
                    for (int i = 0; i < ppAdapter.getDatalist().get(protocolKey).length; i++) {
                        int port = ppAdapter.getDatalist().get(protocolKey)[i];
                        // The profile keeps its port as text; Integer.valueOf parses it so it can
                        // be compared with the adapter's int.
                        if (Integer.valueOf(port).equals(Integer.valueOf(defaultVpnProfile.mServerPort))) {
                            mProtocolPort.setSelection(offset + i);
                            locationToShowSet = true;
                            break;
                        }
                    }
                    if (locationToShowSet) {
                        break;
                    }
                } else {
                    //continue navigation to the proper offset for finding the correct protocol group
                    offset += ppAdapter.getDatalist().get(protocolKey).length;
                }
            }
        }

        if (locationToShowSet) {
            return;
        }

        //select the first protocolPort to show
        if (ppAdapter.getCount() > 0) {
            mProtocolPort.setSelection(0);
        }
    }

    /**
     * Offers three filters in a fixed order with the disabled one first, so the position-0
     * fallback in setDnsFiltering selects the disabled filter.
     */
    private void setDnsFilteringAdapter() {
        // The double-brace initializer creates an anonymous ArrayList subclass that fills itself
        // during construction.
        ArrayList<DnsFilter> dnsFilters = new ArrayList<DnsFilter>() {
            {
                add(DisabledDnsFilter.build());
                add(SecureDnsFilter.build());
                add(SecurePlusLocalStreamingDnsFilter.build());
            }
        };
        DnsFilteringSpinnerAdapter dnsFilteringAdapter = new DnsFilteringSpinnerAdapter(getActivity(), dnsFilters, CommonUtilities.getTheme(getActivity()));
        mDnsFiltering.setAdapter(dnsFilteringAdapter);
    }

    /**
     * Same priority as the other spinners: the saved filter, then the filter DnsFilter.from
     * derives from the existing profile, then position 0. Matches rely on DnsFilter.equals.
     */
    @SuppressWarnings("unchecked")
    private void setDnsFiltering() {
        DnsFilteringSpinnerAdapter dnsFilteringAdapter = mDnsFiltering != null ? (DnsFilteringSpinnerAdapter) mDnsFiltering.getAdapter() : null;
        if (dnsFilteringAdapter == null || dnsFilteringAdapter.isEmpty()) {
            return;
        }

        boolean locationToShowSet = false;

        //get the dnsFilter from the saved one
        DnsFilter cachedDnsFilter = CommonUtilities.getTmpDnsFilter(getActivity());
        if (cachedDnsFilter != null) {
            for (int i = 0; i < dnsFilteringAdapter.getCount(); i++) {
                DnsFilter dnsFilter = (DnsFilter) dnsFilteringAdapter.getItem(i);
                if (cachedDnsFilter.equals(dnsFilter)) {
                    mDnsFiltering.setSelection(i);
                    locationToShowSet = true;
                    break;
                }
            }
        }

        if (locationToShowSet) {
            return;
        }

        //get the default vpn profile connection option and use it if available and there is no tmp value for the dnsFilter
        VpnProfile defaultVpnProfile = ProfileHelper.getExistingVpnProfile(getActivity());
        DnsFilter vpnProfileDnsFilter = defaultVpnProfile != null ? DnsFilter.from(defaultVpnProfile) : null;
        if (vpnProfileDnsFilter != null) {
            for (int i = 0; i < dnsFilteringAdapter.getCount(); i++) {
                DnsFilter dnsFilter = (DnsFilter) dnsFilteringAdapter.getItem(i);
                if (vpnProfileDnsFilter.equals(dnsFilter)) {
                    mDnsFiltering.setSelection(i);
                    locationToShowSet = true;
                    break;
                }
            }
        }

        if (locationToShowSet) {
            return;
        }

        //select the first dnsFiltering to show
        if (dnsFilteringAdapter.getCount() > 0) {
            mDnsFiltering.setSelection(0);
        }
    }

    /**
     * Shows the no-servers panel when the saved list is null or empty. Otherwise it sorts the list
     * and picks the server to show from the first of these that applies: the saved server if the
     * list still contains it, the entry named like the profile's mServerNameAlias, the entry for
     * the saved server's getNonChinaEquivalentName, the entry for the transformed profile alias,
     * and finally the first sorted server.
     */
    private void setServerLocation() {
        // Load Servers
        ArrayList<Server> servers = CommonUtilities.getSavedServers(getActivity());

        if (servers == null || servers.isEmpty()) {
            if (mServerLocation != null) {
                // INVISIBLE keeps the server view's space in the layout while the message panel
                // shows.
                mServerLocation.setVisibility(View.INVISIBLE);
            }
            if (llNoAvailableServers != null) {
                llNoAvailableServers.setVisibility(View.VISIBLE);
            }
            return;
        }

        if (mServerLocation != null) {
            mServerLocation.setVisibility(View.VISIBLE);
        }
        if (llNoAvailableServers != null) {
            llNoAvailableServers.setVisibility(View.GONE);
        }

        // Sort Servers
        Collections.sort(servers);

        boolean locationToShowSet = false;

        //get the saved server location
        Server cachedServer = CommonUtilities.getTmpServer(getActivity());
        // contains uses Server.equals, so the saved server is shown only if an equal one is in the
        // current list. Only this step also needs the view to exist before it counts as set.
        if (cachedServer != null && servers.contains(cachedServer)) {
            if (mServerLocation != null) {
                mServerLocation.setServer(cachedServer);
                locationToShowSet = true;
            }
        }

        if (locationToShowSet) {
            return;
        }

        //get the default vpn profile server location and use it if available and there is no tmp value for the server location
        VpnProfile defaultVpnProfile = ProfileHelper.getExistingVpnProfile(getActivity());
        if (defaultVpnProfile != null) {
            for (int i = 0; i < servers.size(); i++) {
                Server server = servers.get(i);
                // Exact, case-sensitive match of the server name against the alias stored in the
                // profile.
                if (server.getName() != null && server.getName().equals(defaultVpnProfile.mServerNameAlias)) {
                    if (mServerLocation != null) {
                        mServerLocation.setServer(server);
                    }
                    locationToShowSet = true;
                    break;
                }
            }
        }

        if (locationToShowSet) {
            return;
        }

        //use the non-China equivalent of the saved server if it is in the list of servers
        Server cachedServerNonChinaEquivalent = cachedServer != null ? CommonUtilities.getServerByNameAlias(cachedServer.getNonChinaEquivalentName(), servers) : null;
        // getServerByNameAlias searches the current list; a null result, or no saved server at
        // all, moves on to the next step.
        if (cachedServerNonChinaEquivalent != null) {
            if (mServerLocation != null) {
                mServerLocation.setServer(cachedServerNonChinaEquivalent);
            }
            locationToShowSet = true;
        }

        if (locationToShowSet) {
            return;
        }

        //use the non-China version of the default vpn profile server name alias if available in the list of servers
        Server defaultVpnProfileServer = null;
        if (defaultVpnProfile != null) {
            // Runs only when a profile exists; both the alias transform and the lookup are
            // delegated.
            defaultVpnProfileServer = CommonUtilities.getServerByNameAlias(Server.transformNameAliasIntoNonChinaVersion(defaultVpnProfile.mServerNameAlias), servers);
        }

        if (defaultVpnProfileServer != null) {
            if (mServerLocation != null) {
                mServerLocation.setServer(defaultVpnProfileServer);
            }
            locationToShowSet = true;
        }

        if (locationToShowSet) {
            return;
        }

        //use the 1st of the servers by default if there is no tmp server and defaultVpnProfile set before
        if (servers != null && !servers.isEmpty()) {
            if (mServerLocation != null) {
                mServerLocation.setServer(servers.get(0));
            }
        }

    }

    /**
     * Handles both touch and click on the connect button. onTouch clears the bypass flag on any
     * real touch and returns false so the click still fires. A performClick from onActivityResult
     * involves no touch, so a bypass set just before it reaches disconnectVPN unchanged.
     */
    private class ConnectButtonClickListener implements View.OnClickListener, View.OnTouchListener {

        private boolean bypassShowingDisconnectDialog;

        public ConnectButtonClickListener(boolean bypassShowingDisconnectDialog) {
            this.bypassShowingDisconnectDialog = bypassShowingDisconnectDialog;
        }

        public void setBypassShowingDisconnectDialog(boolean bypassShowingDisconnectDialog) {
            this.bypassShowingDisconnectDialog = bypassShowingDisconnectDialog;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            bypassShowingDisconnectDialog = false;
            return false;
        }

        @Override
        public void onClick(View v) {
            // Disabled first to block repeated taps; the later state change, or a cancelled
            // DisconnectVPN result, enables it again.
            mBtnConnect.setEnabled(false);

            if (ProfileHelper.isConnectedToVPN(getActivity())) {
                disconnectVPN(bypassShowingDisconnectDialog);
            } else {
                // Shown as connecting before the profile work so feedback is immediate; any false
                // return puts the button back to disconnected and enabled.
                setBtnConnectState(ConnectButtonState.CONNECTING, false);
                boolean success = connectToVPN();
                if (!success) {
                    setBtnConnectState(ConnectButtonState.DISCONNECTED, true);
                }
            }
        }

    }

    /**
     * Rebuilds the protocol/port list when the user picks an OpenVPN type, since each type has its
     * own protocol and port pairs.
     */
    private SpinnerInteractionListener openVpnTypeSpinnerInteractionListener = new SpinnerInteractionListener() {

        @Override
        public void onUserItemSelected(AdapterView<?> parent, View view, int position, long id) {
            //repopulate the protocolPort spinner when a new value for the open vpn type is selected, since every
            //open vpn type has different values for protocol and port combinations
            setProtocolPortAdapter();
        }

        @Override
        public void onUserNothingSelected(AdapterView<?> parent) {
        }

    };

    /**
     * Checks that servers exist and one is selected, gets or creates the default profile,
     * recreates it if the OpenVPN type or protocol changed, checks credentials, then writes the
     * chosen server, port, packet-size, LAN and DNS settings into it and passes it to startVPN.
     * Any failed check shows a toast and returns false, and the click handler then resets the
     * button.
     */
    private boolean connectToVPN() {
        ArrayList<Server> savedServers = CommonUtilities.getSavedServers(getActivity());

        if (savedServers == null || savedServers.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.no_available_servers), Toast.LENGTH_LONG).show();
            setBtnConnectState(ConnectButtonState.DISCONNECTED, true);
            return false;
        }

        Server server = mServerLocation.getServer();

        if (server == null) {
            Toast.makeText(getActivity(), getString(R.string.error_try_again), Toast.LENGTH_LONG).show();
            return false;
        }

        //obtain the parameters for the selected connection choice
        OpenVpnType openVpnType = (OpenVpnType) mOpenVpnType.getSelectedItem();
        ImplementedEntry protocolPort = (ImplementedEntry) mProtocolPort.getSelectedItem();
        DnsFilter dnsFiltering = (DnsFilter) mDnsFiltering.getSelectedItem();

        // The default profile is looked up by its stored UUID; when none exists, one is built from
        // the current selections below.
        VpnProfile vpnProfile = ProfileManager.get(getActivity(), ProfileHelper.getDefaultProfileUUID(getActivity()));

        //create the profile with defaults here
        if (vpnProfile == null && openVpnType != null && server != null && protocolPort != null) {
            vpnProfile = ProfileHelper.createDefaultProfile(getActivity(), openVpnType, server, protocolPort);
        }

        if (vpnProfile == null) {
            Toast.makeText(getActivity(), getString(R.string.error_try_again), Toast.LENGTH_LONG).show();
            return false;
        }

        //check whether the profile needs to be recreated before establishing the connection
        //by comparing its values against the selected openVpnType and protocol

        String usedProtocol = vpnProfile.mUseUdp == true ? "udp" : "tcp";
        boolean needsChange = false;

        // Only the type and the protocol trigger recreation; a port change alone is written into
        // the existing profile further down. Example: a UDP profile with "TCP" selected compares
        // "udp" with "tcp" and needs a new profile.
        if (vpnProfile.openVpnType == null || !vpnProfile.openVpnType.equals(openVpnType)) {
            needsChange = true;
        } else if (!usedProtocol.toLowerCase(Locale.US).equals(((String) protocolPort.getKey()).toLowerCase(Locale.US))) {
            needsChange = true;
        }

        VpnProfile editVpnProfile = null;

        if (needsChange) {
            // The replacement copies the allowed-apps settings and credentials from the old
            // profile, which is then removed. If the replacement cannot be built, the old profile
            // is kept and updated in place.
            editVpnProfile = openVpnType != null && server != null && protocolPort != null ? ProfileHelper.createDefaultProfile(getActivity(), openVpnType, server, protocolPort) : null;

            if (editVpnProfile != null) {
                editVpnProfile.mAllowedAppsVpn = vpnProfile.mAllowedAppsVpn;
                editVpnProfile.mAllowedAppsVpnAreDisallowed = vpnProfile.mAllowedAppsVpnAreDisallowed;
                editVpnProfile.mUsername = vpnProfile.mUsername;
                editVpnProfile.mPassword = vpnProfile.mPassword;
                editVpnProfile.mTransientPW = vpnProfile.mTransientPW;

                ProfileManager.getInstance(getActivity()).removeProfile(getActivity(), vpnProfile);

                vpnProfile = editVpnProfile;
            }
        }

        //check the credentials here and if a credential is missing show a message to the user
        String msgCredentials = null;

        // Builds one message naming what is missing: an empty username gives "username", both
        // password fields empty give "password", and both together give "username and password". A
        // transient password counts as a password.
        if (TextUtils.isEmpty(vpnProfile.mUsername)) {
            msgCredentials = getString(R.string.empty_credentials_message, "username");
        }

        if (TextUtils.isEmpty(vpnProfile.mPassword) && TextUtils.isEmpty(vpnProfile.mTransientPW)) {
            if (TextUtils.isEmpty(msgCredentials)) {
                msgCredentials = getString(R.string.empty_credentials_message, "password");
            } else {
                msgCredentials = getString(R.string.empty_credentials_message, "username and password");
            }
        }

        if (!TextUtils.isEmpty(msgCredentials)) {
            Toast.makeText(getActivity(), msgCredentials, Toast.LENGTH_LONG).show();
            setBtnConnectState(ConnectButtonState.DISCONNECTED, true);
            return false;
        }

        // These fields are overwritten on every connect, so the profile always reflects the
        // current server view and spinners.
        vpnProfile.mName = server.toVpnProfileName();
        vpnProfile.mServerNameAlias = server.getName();
        vpnProfile.openVpnType = openVpnType;
        vpnProfile.mServerName = server.getHost();
        // The entry's value becomes the profile's port text, and its key decides UDP versus TCP,
        // ignoring case.
        vpnProfile.mServerPort = String.valueOf(protocolPort.getValue());

        vpnProfile.mUseUdp = ((String) protocolPort.getKey()).equalsIgnoreCase("udp");

        // Enable Packet Size adjustments if user needs them
        vpnProfile.mMssFix = CommonUtilities.useSmallPackets(getActivity()) ? 1155 : 0;

        // Allow Local Traffic when Android System requests
        vpnProfile.mAllowLocalLAN = CommonUtilities.unblockLocal(getActivity());

        // Apply the selected DNS filtering
        vpnProfile.mOverrideDNS = dnsFiltering != null ? dnsFiltering.isOverrideDns() : false;
        // With a filter that overrides DNS, its address becomes the first DNS server and the
        // second server and search domain are blanked. Without a filter, or with an empty address,
        // the profile defaults are used. The pull filter is copied only when non-empty.
        vpnProfile.mDNS1 = dnsFiltering != null && dnsFiltering.getDns() != null && dnsFiltering.getDns().length() > 0 ? dnsFiltering.getDns() : VpnProfile.DEFAULT_DNS1;
        vpnProfile.mDNS2 = dnsFiltering != null ? (dnsFiltering.isOverrideDns() ? "" : VpnProfile.DEFAULT_DNS2) : VpnProfile.DEFAULT_DNS2;
        vpnProfile.mSearchDomain = dnsFiltering != null ? (dnsFiltering.isOverrideDns() ? "" : "blinkt.de") : "blinkt.de";
        vpnProfile.mPullFilter = dnsFiltering != null && dnsFiltering.getPullFilter() != null && dnsFiltering.getPullFilter().length() > 0 ? dnsFiltering.getPullFilter() : "";

        // Reached only after every check passed; the button stays in the connecting state until
        // VpnStatus reports another level.
        startVPN(vpnProfile);

        return true;
    }

    /**
     * Saves the profile first because the intent carries only its UUID, not the profile itself.
     */
    private void startVPN(VpnProfile vpnProfile) {
        //save the profile changes made in runtime when switching servers, protocols ports, etc.
        ProfileManager pm = ProfileManager.getInstance(getActivity());
        pm.saveProfile(getActivity(), vpnProfile);

        //start the vpn service directly on button connect press
        Intent connectVpnIntent = new Intent(getActivity(), LaunchVPN.class);
        connectVpnIntent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", vpnProfile.getUUID().toString());
        connectVpnIntent.setAction(Intent.ACTION_MAIN);
        startActivity(connectVpnIntent);
    }

    /**
     * The single place that maps a state to the label, button image, progress animation, icon and
     * hint, and stores the state and enabled flag as view tags. It returns early when the fragment
     * is not added or its activity is finishing, so calls from late callbacks change nothing.
     */
    private void setBtnConnectState(@ConnectButtonState int newState, boolean enabled) {
        //some safety checks for activity and fragment availability
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // set button state & image
        if (newState == ConnectButtonState.CONNECTING) {
            // Only the connecting state runs the 10-second checker that re-enables the button for
            // cancelling.
            startConnectingStateBlockedChecker();
        } else {
            stopConnectingStateBlockedChecker();
        }
        // The defaults match DISCONNECTED, so a state value outside the switch renders as
        // disconnected.
        @SuppressWarnings("ConstantConditions") String stateLabel = getString(R.string.vpn_status_disconnected_v2);
        String buttonImage = "btn_connect_off";
        switch (newState) {
            case ConnectButtonState.DISCONNECTED:
                stateLabel = getString(R.string.vpn_status_disconnected_v2);
                buttonImage = "btn_connect_off";
                break;
            case ConnectButtonState.CONNECTING:
                stateLabel = getString(R.string.state_connecting_ellipsis);
                buttonImage = "btn_connecting";
                break;
            case ConnectButtonState.CONNECTED:
                stateLabel = getString(R.string.state_connected);
                buttonImage = "btn_connect_on";
                break;

        }

        // The theme is read once and used for both the drawable name prefix and the status text
        // colour.
        int theme = CommonUtilities.getTheme(getActivity());

        // set the colour of the connect button depending on the theme
        buttonImage = (theme == PreferencesTabFragment.Theme.LIGHT ? "light_" : "dark_") + buttonImage;

        try {
            if (mBtnConnect != null) {
                if (getContext() != null) {
                    // The drawable is looked up by name; for example, CONNECTED in the light theme
                    // gives "light_btn_connect_on". getIdentifier returns 0 when no drawable has
                    // that name.
                    int resId = getResources().getIdentifier(buttonImage, "drawable", getActivity().getPackageName());
                    mBtnConnect.setImageResource(resId);
                }

                //save whether the connect button is enabled and its state
                mBtnConnect.setEnabled(enabled);
                // The tags let the blocked-state checker and a cancelled disconnect read back
                // exactly what was last set.
                mBtnConnect.setTag(R.id.TAG_CONNECT_BUTTON_ENABLED, enabled);
                mBtnConnect.setTag(R.id.TAG_CONNECT_BUTTON_STATE, newState);
            }
        } catch (Exception ex) {
            ex.printStackTrace(); //do not let the application to freeze here if some view is missing
        }

        try {
            if (tvStatus != null) {
                tvStatus.setText(stateLabel);
                //also fix the connection status text color when the theme is changed in running conditions
                if (theme == PreferencesTabFragment.Theme.LIGHT && getContext() != null) {
                    int tvStatusColorID = newState == ConnectButtonState.DISCONNECTED ? android.R.color.white : R.color.gray_2d3854;
                    tvStatus.setTextColor(ContextCompat.getColor(getContext(), tvStatusColorID));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace(); //do not let the application to freeze here if some view is missing
        }

        // The rotation starts only for CONNECTING and is stopped for every other state.
        if (USE_CONNECT_PROGRESS) {
            if (newState == ConnectButtonState.CONNECTING) {
                startConnectProgressAnimation();
            }
            if (newState != ConnectButtonState.CONNECTING) {
                stopConnectProgressAnimation();
            }
        }

        if (ivConnectIcon != null) {
            // The static icon shows only while disconnected; while connecting the progress image
            // takes its place, and when connected neither shows.
            ivConnectIcon.setVisibility(USE_CONNECT_PROGRESS && newState == ConnectButtonState.DISCONNECTED ? View.VISIBLE : View.GONE);
        }

        if (tvDisconnectActionHint != null && getContext() != null) {
            tvDisconnectActionHint.setText(getString(newState == ConnectButtonState.CONNECTING ? R.string.tap_to_cancel_hint : R.string.tap_to_disconnect_hint));
            // The hint text is set for both states but shown here only when connected; in the
            // connecting state the checker makes it visible after its delay.
            tvDisconnectActionHint.setVisibility(newState == ConnectButtonState.CONNECTED ? View.VISIBLE : View.GONE);
        }

        //also do this just in case although it should now be handled somewhere else
        if (newState != ConnectButtonState.CONNECTED && llDuration != null) {
            // Only hides the duration row; showing it is left to updateState's LEVEL_CONNECTED
            // branch.
            llDuration.setVisibility(View.GONE);
        }
    }

    /**
     * Queues a GET_SERVER_LIST job; progress and the result arrive through
     * getServersApiResultReceiver, whose failure path calls back here to retry. Nothing is sent
     * when the fragment is not added, so a retry that fires after detach is dropped.
     */
    private void getServerList() {
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        //start the servers sync

        Intent apiIntent = new Intent(getActivity(), ApiClientService.class);
        apiIntent.putExtra("ac.vpn.androidapp.command", ApiClientService.Command.GET_SERVER_LIST);
        apiIntent.putExtra("ac.vpn.androidapp.result_receiver", getServersApiResultReceiver);
        ApiClientService.enqueueWork(getActivity(), apiIntent);
    }


    /**
     * Same guard and queueing as getServerList, with the reverse-lookup command and the location
     * receiver, which also calls this method again for its retries.
     */
    private void getConnectionInfo() {
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        //request the connection info (ip address and location)

        Intent apiIntent = new Intent(getActivity(), ApiClientService.class);
        apiIntent.putExtra("ac.vpn.androidapp.command", ApiClientService.Command.DO_REVERSE_LOOKUP);
        apiIntent.putExtra("ac.vpn.androidapp.result_receiver", getLocationInfoApiResultReceiver);
        ApiClientService.enqueueWork(getActivity(), apiIntent);
    }

    /**
     * DisconnectVPN receives the bypass flag and returns its outcome to onActivityResult under
     * DISCONNECT_VPN_REQUEST_CODE.
     */
    private void disconnectVPN(boolean bypassShowingDisconnectDialog) {
        Intent disconnectVpnIntent = new Intent(getActivity(), DisconnectVPN.class);
        disconnectVpnIntent.putExtra("ac.vpn.androidapp.bypass_showing_disconnect_dialog_key", bypassShowingDisconnectDialog);
        startActivityForResult(disconnectVpnIntent, DISCONNECT_VPN_REQUEST_CODE);
    }

    /**
     * VpnStatus callback. The text is built on the calling thread and applied on the UI thread,
     * with the attachment check repeated there because the fragment may detach in between. Each
     * line shows an arrow, then the halved total, then the current figure. If resources cannot be
     * obtained, both strings stay null and the rows are hidden.
     */
    @Override
    public void updateByteCount(final long inByteCurrent, final long outByteCurrent, final long inByteTotal, final long outByteTotal) {
        //some safety checks for activity and fragment availability
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        Resources resources = null;
        @SuppressWarnings("RedundantSuppression")
        String down = null;
        String up = null;
        try {
            resources = getContext() != null ? getResources() : null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (resources != null) {
            // The explicit argument positions put argument 2, the total, before argument 1, the
            // current value.
            down = String.format("\u2193 %2$s | %1$s", OpenVpnService.humanReadableByteCount(inByteCurrent, false, resources), OpenVpnService.humanReadableByteCount(inByteTotal / 2, true, resources));
        }
        if (resources != null) {
            up = String.format("\u2191 %2$s | %1$s", OpenVpnService.humanReadableByteCount(outByteCurrent, false, resources), OpenVpnService.humanReadableByteCount(outByteTotal / 2, true, resources));
        }
        final String fdown = down;
        final String fup = up;

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                //some safety checks for activity and fragment availability
                if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                if (tvUploadSpeed != null) {
                    tvUploadSpeed.setText(fup);
                }
                if (tvDownloadSpeed != null) {
                    tvDownloadSpeed.setText(fdown);
                }
                if (llUploadSpeed != null) {
                    llUploadSpeed.setVisibility(TextUtils.isEmpty(fup) ? View.GONE : View.VISIBLE);
                }
                if (llDownloadSpeed != null) {
                    llDownloadSpeed.setVisibility(TextUtils.isEmpty(fdown) ? View.GONE : View.VISIBLE);
                }
            }
        });
    }

    /**
     * Maps VpnStatus levels to button states and side effects on the UI thread. Connected saves
     * the start time if missing, resets and shows the chronometer and refreshes the IP after 500
     * ms. Paused counts as connected. Start, no network and both connecting levels show
     * connecting. Not connected clears the start time, hides the duration and traffic rows and
     * refreshes the IP after 250 ms. Auth failure shows a dialog. Any other level shows
     * disconnected.
     */
    @Override
    public void updateState(final String currentState, final String logmessage, final int localizedResId, final VpnStatus.ConnectionStatus level) {
        //some safety checks for activity and fragment availability
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //some safety checks for activity and fragment availability
                if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                try {
                    // Each branch wraps its own steps in try blocks, so one failing step does not
                    // stop the others in that branch.
                    switch (level) {
                        case LEVEL_CONNECTED:
                                try {
                                    SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                    SharedPreferences.Editor editor = shp.edit();
                                    //save a current connection timestamp only if there is no saved one already in the preferences
                                        if (!shp.contains("ac.vpn.androidapp.start_vpn_ts")) {
                                            // Keeping an existing timestamp means a repeated
                                            // LEVEL_CONNECTED does not restart the elapsed time.
                                            editor.putLong("ac.vpn.androidapp.start_vpn_ts", System.currentTimeMillis());
                                            editor.apply();
                                        }
                                    setBtnConnectState(ConnectButtonState.CONNECTED, true);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                try {
                                    // resetChronometer reads the timestamp just saved, so it has
                                    // to run after the write above.
                                    resetChronometer();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            if (chronoDuration != null) {
                                chronoDuration.start();
                                if (llDuration != null) {
                                    llDuration.setVisibility(View.VISIBLE);
                                }
                            }

                            //request the connection info details from the api (the ip address and location info) after a short delay
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // This may run after the fragment has detached;
                                        // getConnectionInfo's own attachment check then makes it a
                                        // no-op.
                                        getConnectionInfo();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }, 500);

                            break;
                        case LEVEL_VPNPAUSED:
                            try {
                                // A paused tunnel is shown as connected and the button stays
                                // clickable.
                                setBtnConnectState(ConnectButtonState.CONNECTED, true);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            break;
                        case LEVEL_CONNECTING_SERVER_REPLIED:
                        case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
                        case LEVEL_NONETWORK:
                        case LEVEL_START:
                            try {
                                // Disabled while connecting; the blocked-state checker re-enables
                                // it after 10 seconds so the attempt can be cancelled.
                                setBtnConnectState(ConnectButtonState.CONNECTING, false);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            break;
                        case LEVEL_NOTCONNECTED:
                            try {
                                SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                SharedPreferences.Editor editor = shp.edit();
                                // Removing the start time makes the next connection count from its
                                // own LEVEL_CONNECTED.
                                editor.remove("ac.vpn.androidapp.start_vpn_ts");
                                editor.apply();
                                setBtnConnectState(ConnectButtonState.DISCONNECTED, true);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            try {
                                if (chronoDuration != null) {
                                    chronoDuration.stop();
                                    if (llDuration != null) {
                                        llDuration.setVisibility(View.GONE);
                                    }
                                }
                                if (llUploadSpeed != null) {
                                    llUploadSpeed.setVisibility(View.GONE);
                                }
                                if (llDownloadSpeed != null) {
                                    llDownloadSpeed.setVisibility(View.GONE);
                                }

                                //refresh the connection info details after a short delay
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            getConnectionInfo();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }, 250);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            break;
                        case LEVEL_AUTH_FAILED:
                            try {
                                // The dialog is wrapped in the app's dialog theme through
                                // ContextThemeWrapper; the empty title leaves only the message.
                                AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), CommonUtilities.getDialogTheme(CommonUtilities.getTheme(getActivity()))));
                                alertDlgBuilder
                                        .setTitle("")
                                        .setMessage(getString(R.string.authentication_failed))
                                        .setCancelable(true)
                                        .setPositiveButton(getString(android.R.string.ok),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                    }
                                                });

                                AlertDialog alertDialog = alertDlgBuilder.create();
                                alertDialog.show();

                                setBtnConnectState(ConnectButtonState.DISCONNECTED, true);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            break;
                        // Every level not handled above leaves the button disconnected and
                        // enabled.
                        default:
                            try {
                                setBtnConnectState(ConnectButtonState.DISCONNECTED, true);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Handles the two activities this fragment starts for a result. DisconnectVPN results set,
     * replay or restore the button state. A server picked in ServerLocationsActivity replaces the
     * shown server and, with auto-connect on, triggers a click.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == DISCONNECT_VPN_REQUEST_CODE) {
            if (result == Activity.RESULT_OK) {
                // On RESULT_OK the button is set to disconnected and enabled.
                setBtnConnectState(ConnectButtonState.DISCONNECTED, true);
            } else if (result == DisconnectVPN.RESULT_STOPPED_RECONNECT) {
                // For RESULT_STOPPED_RECONNECT the button is reset after 250 ms, the start time is
                // cleared and a programmatic click follows. No touch is involved, so the click
                // sees the bypass value set just before it and, if the VPN reports disconnected by
                // then, starts a new connection.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setBtnConnectState(ConnectButtonState.DISCONNECTED, true);

                        //remove the VPN connection timestamp from preferences right here when disconnecting from VPN
                        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        shp.edit().remove("ac.vpn.androidapp.start_vpn_ts").apply();

                        connectButtonClickListener.setBypassShowingDisconnectDialog(false);
                        mBtnConnect.performClick();
                    }
                }, 250);
            } else if (result == Activity.RESULT_CANCELED) {
                if (mBtnConnect != null) {
                    // A cancelled dialog restores the state and enabled flag saved in the tags,
                    // undoing the disable done by the click; if either tag is missing, the button
                    // is left as it is.
                    @SuppressWarnings("ConstantConditions") Object connectButtonState = mBtnConnect.getTag(R.id.TAG_CONNECT_BUTTON_STATE);
                    Integer intCbs = (connectButtonState instanceof Integer ? (Integer) connectButtonState : null);
                    Object connectButtonEnabled = mBtnConnect.getTag(R.id.TAG_CONNECT_BUTTON_ENABLED);
                    Boolean booleanCbe = (connectButtonEnabled instanceof Boolean ? (Boolean) connectButtonEnabled : null);
                    if (intCbs != null && booleanCbe != null) {
                        setBtnConnectState(intCbs, booleanCbe);
                    }
                }
            }
        } else if (request == ServerLocationsActivity.REQUEST_CODE) {
            if (result == ServerLocationsActivity.SERVER_SELECTED_RESULT_CODE) {
                Server server = data.getParcelableExtra("ac.vpn.androidapp.server");
                // Only a different server is applied; picking the same one changes nothing and
                // never auto-connects.
                if (server != null && mServerLocation != null && !server.equals(mServerLocation.getServer())) {
                    // Set the server location to the new selected one
                    mServerLocation.setServer(server);
                    // save the server choice together with the other connection parameters
                    OpenVpnType currentOpenVpnType = (OpenVpnType) mOpenVpnType.getSelectedItem();
                    Map.Entry<String, Integer> currentProtocolPort = (Map.Entry<String, Integer>) mProtocolPort.getSelectedItem();
                    DnsFilter currentDnsFilter = (DnsFilter) mDnsFiltering.getSelectedItem();
                    // Saved before setServerLocation so that method's first step, the saved
                    // server, finds this choice again after the list is re-sorted.
                    CommonUtilities.saveTmpConnectData(getActivity(), server, currentOpenVpnType, currentProtocolPort, currentDnsFilter);

                    setServerLocation();
                    if (CommonUtilities.isAutoConnectEnabled(getActivity())) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (ProfileHelper.isConnectedToVPN(getActivity())) {
                                    // With a live connection the bypass sends the click down the
                                    // disconnect path without the confirmation step; when
                                    // disconnected, the click just connects to the new server.
                                    connectButtonClickListener.setBypassShowingDisconnectDialog(true);
                                }
                                mBtnConnect.performClick();
                            }
                        }, 250);
                    }
                }
            }
        }
    }


    /**
     * Receives server-list progress and results from ApiClientService. Result code 0 turns on the
     * server view's syncing indicator, 100 saves the returned JSON array and re-renders the server
     * view, and -100 schedules another getServerList under the retry policy. Any other code, or
     * -100 with no retries left, ends in requestFailed.
     */
    private class GetServersApiResultReceiver extends ApiClientService.RestResultReceiver {

        /**
         * Field initializers run after the super constructor and before the constructor body, so
         * this callback already exists when the constructors pass it to setReceiver.
         */
        private ApiClientService.RestResultReceiver.Receiver resultReceiver = new ApiClientService.RestResultReceiver.Receiver() {
            @Override
            @SuppressWarnings({"RedundantSuppression","BooleanMethodIsAlwaysInverted"})
            public void onReceiveResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case 0: {
                        //show the servers sync indicator
                        if (mServerLocation != null) {
                            mServerLocation.setSyncing(true);
                        }
                        break;
                    }
                    case 100: {
                        if (resultData != null) {
                            //some safety checks for activity and fragment availability
                            if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                                // Results that arrive after detach or while the activity is
                                // finishing are ignored.
                                return;
                            }
                            String response = resultData.getString("ac.vpn.androidapp.request_http_result");
                            JSONArray serversJsonArray = CommonUtilities.stringToJsonArray(response);
                            //save the servers json for later
                            CommonUtilities.saveServers(getActivity(), serversJsonArray);
                            // re-render the current server location
                            try {
                                // Re-runs the whole selection order on the new list, so the shown
                                // server can change if the previous one is no longer present.
                                setServerLocation();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            //hide the servers sync indicator
                            if (mServerLocation != null) {
                                mServerLocation.setSyncing(false);
                            }
                        }
                        break;
                    }
                    case -100: {
                        // This case breaks only after scheduling a retry, so with no policy, or
                        // once the count passes getMaxRetries, it falls through into default.
                        // Example: with an initial delay of 2000 ms, a multiplier of 2 and three
                        // retries allowed, failures wait 2000, 4000 and 8000 ms, and the fourth
                        // failure calls requestFailed.
                        if (shouldRetry()) {
                            retryCount++;
                            if (retryCount <= getRetryPolicy().getMaxRetries()) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            getServerList();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }, retryDelay);
                                // The delay is multiplied after each scheduled retry, giving
                                // exponential backoff across consecutive failures.
                                retryDelay *= getRetryPolicy().getRetryBackoffMultiplier();
                                break;
                            }
                        }
                    }
                    default: {
                        requestFailed();
                        break;
                    }
                }
            }
        };

        /**
         * Number of retries scheduled since the last reset; construction and requestFailed set it
         * back to zero.
         */
        private int retryCount;

        /**
         * Wait before the next retry; it starts at the policy's initial delay, or 0 when there is
         * no policy.
         */
        private long retryDelay;

        /**
         * Without a policy shouldRetry is false, so every -100 goes straight to requestFailed.
         */
        public GetServersApiResultReceiver(Handler handler) {
            super(handler, null);
            setReceiver(resultReceiver);
            setRetryPolicy(null);
            resetCurrentRetryParams();
        }

        public GetServersApiResultReceiver(Handler handler, final ApiClientService.RetryPolicy retryPolicy) {
            super(handler, null);
            setReceiver(resultReceiver);
            setRetryPolicy(retryPolicy);
            resetCurrentRetryParams();
        }

        private ApiClientService.RetryPolicy retryPolicy;

        private ApiClientService.RetryPolicy getRetryPolicy() {
            return retryPolicy;
        }

        private void setRetryPolicy(final ApiClientService.RetryPolicy retryPolicy) {
            this.retryPolicy = retryPolicy;
        }

        private boolean shouldRetry() {
            return getRetryPolicy() != null;
        }

        /**
         * Called at construction and on final failure, so the next request starts a fresh retry
         * sequence.
         */
        private void resetCurrentRetryParams() {
            retryCount = 0;
            retryDelay = shouldRetry() ? getRetryPolicy().getInitialRetryDelayMillis() : 0;
        }

        /**
         * Final failure: resets the counters and, if still attached, re-renders from the saved
         * list and hides the syncing indicator.
         */
        private void requestFailed() {
            resetCurrentRetryParams();

            //some safety checks for activity and fragment availability
            if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            //fall back to the last available saved servers list
            try {
                setServerLocation();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            //hide the servers sync indicator
            if (mServerLocation != null) {
                mServerLocation.setSyncing(false);
            }
        }

    }

    /**
     * Same structure as the server-list receiver, for IP and location lookups. Code 0 shows the
     * lookup progress, 100 resets the retry counters and parses the response into a Connection,
     * -100 retries getConnectionInfo with backoff, and anything else falls back to the last saved
     * info.
     */
    private class GetLocationInfoApiResultReceiver extends ApiClientService.RestResultReceiver {

        private ApiClientService.RestResultReceiver.Receiver resultReceiver = new ApiClientService.RestResultReceiver.Receiver() {
            @Override
            @SuppressWarnings({"RedundantSuppression","BooleanMethodIsAlwaysInverted"})
            public void onReceiveResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case 0: {
                        try {
                            showGeolocationProgress(true);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    }
                    case 100: {
                        // Reset on success too, so a later lookup gets the full retry budget.
                        resetCurrentRetryParams();
                        if (resultData != null) {
                            //some safety checks for activity and fragment availability
                            if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                                return;
                            }
                            String response = resultData.getString("ac.vpn.androidapp.request_http_result");
                            JSONObject locationInfoJsonObj = CommonUtilities.stringToJsonObject(response);

                            try {
                                if (locationInfoJsonObj == null) {
                                    // A null parse result is sent into the catch block so it gets
                                    // the same fallback as a malformed response.
                                    throw new IllegalStateException();
                                }

                                Connection connection = new Connection(locationInfoJsonObj);
                                // The raw response is stored, and the flag set, only after
                                // Connection parsed it without error. The flag stops later lookups
                                // from showing the progress spinners, because cached text is now
                                // available.
                                CommonUtilities.saveLastKnownLocationInfo(getContext(), response);
                                CommonUtilities.setProgressWhileComputingLocationInfoHidden(getContext(), true);
                                adjustLocationInfoLayout(connection, "-");

                            } catch (Exception ex) {
                                adjustLocationInfoLayout(CommonUtilities.getLastKnownLocationInfo(getContext()), "-");
                            } finally {
                                try {
                                    // Runs on both success and fallback, hiding the spinners.
                                    showGeolocationProgress(false);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                        break;
                    }
                    case -100: {
                        // Same fall-through into default as in the server receiver once retries
                        // run out or no policy is set.
                        if (shouldRetry()) {
                            retryCount++;
                            if (retryCount <= getRetryPolicy().getMaxRetries()) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            getConnectionInfo();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }, retryDelay);
                                retryDelay *= getRetryPolicy().getRetryBackoffMultiplier();
                                break;
                            }
                        }
                    }
                    default: {
                        requestFailed();
                        break;
                    }
                }
            }
        };

        private int retryCount;

        private long retryDelay;

        public GetLocationInfoApiResultReceiver(Handler handler) {
            super(handler, null);
            setReceiver(resultReceiver);
            setRetryPolicy(null);
            resetCurrentRetryParams();
        }

        public GetLocationInfoApiResultReceiver(Handler handler, final ApiClientService.RetryPolicy retryPolicy) {
            super(handler, null);
            setReceiver(resultReceiver);
            setRetryPolicy(retryPolicy);
            resetCurrentRetryParams();
        }

        private ApiClientService.RetryPolicy retryPolicy;

        private ApiClientService.RetryPolicy getRetryPolicy() {
            return retryPolicy;
        }

        private void setRetryPolicy(final ApiClientService.RetryPolicy retryPolicy) {
            this.retryPolicy = retryPolicy;
        }

        private boolean shouldRetry() {
            return getRetryPolicy() != null;
        }

        private void resetCurrentRetryParams() {
            retryCount = 0;
            retryDelay = shouldRetry() ? getRetryPolicy().getInitialRetryDelayMillis() : 0;
        }

        /**
         * Final failure: resets the counters and, if still attached, shows the last saved location
         * info, or "-", and hides the spinners.
         */
        private void requestFailed() {
            resetCurrentRetryParams();

            //some safety checks for activity and fragment availability
            if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            //fall back to the last available saved connection info
            adjustLocationInfoLayout(CommonUtilities.getLastKnownLocationInfo(getContext()), "-");
            //hide the location progress indicators
            try {
                showGeolocationProgress(false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Starts the rotation only when it has not started or has ended, so repeated CONNECTING
     * updates do not restart a running animation. Failures, including running out of memory, are
     * logged and the button keeps working without the animation.
     */
    private void startConnectProgressAnimation() {
        try {
            if (connectProgressAnimation != null && (!connectProgressAnimation.hasStarted() || connectProgressAnimation.hasEnded())) {
                if (ivConnectProgress != null) {
                    //the view is made visible before the animation is started
                    ivConnectProgress.setVisibility(View.VISIBLE);
                    ivConnectProgress.startAnimation(connectProgressAnimation);
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
        }
    }

    /**
     * Cancels any view property animation and the view animation, then hides the image outside the
     * try so it is hidden even if cancelling throws.
     */
    private void stopConnectProgressAnimation() {
        try {
            if (ivConnectProgress != null) {
                ivConnectProgress.animate().cancel();
            }
            if (connectProgressAnimation != null && !connectProgressAnimation.hasEnded()) {
                connectProgressAnimation.cancel();
            }
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
        }
        if (ivConnectProgress != null) {
            ivConnectProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the theme to every labelled view and spinner adapter and recolours the two lookup
     * spinners. It dereferences the bound views directly, so it may only run after onViewCreated
     * has bound them, as that method's last step does.
     */
    @Override
    public void setThemedAppearance(int theme) {
        llServerLocation.setThemedAppearance(theme);
        tvServerLocationLabel.setThemedAppearance(theme);
        tvProtocolLabel.setThemedAppearance(theme);
        tvPortLabel.setThemedAppearance(theme);
        tvDnsFilteringLabel.setThemedAppearance(theme);
        llNoAvailableServers.setThemedAppearance(theme);
        tvNoAvailableServers.setThemedAppearance(theme);

        mServerLocation.setThemedAppearance(theme);

        OpenVpnTypeSpinnerAdapter ovtSpinnerAdapter = (OpenVpnTypeSpinnerAdapter) mOpenVpnType.getAdapter();
        if (ovtSpinnerAdapter != null) {
            ovtSpinnerAdapter.setTheme(theme);
        }

        ProtocolPortSpinnerAdapter ppSpinnerAdapter = (ProtocolPortSpinnerAdapter) mProtocolPort.getAdapter();
        if (ppSpinnerAdapter != null) {
            ppSpinnerAdapter.setTheme(theme);
        }

        DnsFilteringSpinnerAdapter dnsFilteringSpinnerAdapter = (DnsFilteringSpinnerAdapter) mDnsFiltering.getAdapter();
        if (dnsFilteringSpinnerAdapter != null) {
            dnsFilteringSpinnerAdapter.setTheme(theme);
        }

        tvStatus.setThemedAppearance(theme);
        // Uses the live VPN status rather than the button tag to choose white or gray text in the
        // light theme.
        if (getContext() != null && CommonUtilities.getTheme(getContext()) == PreferencesTabFragment.Theme.LIGHT) {
            int isConnectedToVpn = ProfileHelper.isConnectedToVPN(getActivity()) ? ConnectButtonState.CONNECTED : ConnectButtonState.DISCONNECTED;
            int tvStatusColorID = isConnectedToVpn == ConnectButtonState.DISCONNECTED ? android.R.color.white : R.color.gray_2d3854;
            tvStatus.setTextColor(ContextCompat.getColor(getContext(), tvStatusColorID));
        }

        chronoDuration.setThemedAppearance(theme);
        tvUploadLabel.setThemedAppearance(theme);
        tvUploadSpeed.setThemedAppearance(theme);
        tvDownloadLabel.setThemedAppearance(theme);
        tvDownloadSpeed.setThemedAppearance(theme);

        int progressColor = theme != PreferencesTabFragment.Theme.LIGHT ? ContextCompat.getColor(getActivity(), R.color.dark_colorAccent) : ContextCompat.getColor(getActivity(), R.color.light_colorPrimaryDark);
        llLocation.setThemedAppearance(theme);
        // LightingColorFilter multiplies the RGB channels by black, zeroing them, then adds
        // progressColor's RGB; the alpha of both arguments is ignored, so the spinner keeps its
        // shape and transparency but takes the theme colour.
        pbLocation.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(0xFF000000, progressColor));
        llIpAddress.setThemedAppearance(theme);
        pbIpAddress.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(0xFF000000, progressColor));

        tvLocationLabel.setThemedAppearance(theme);
        tvLocation.setThemedAppearance(theme);
        tvIpLeakCheck.setThemedAppearance(theme);
        tvIpAddressLabel.setThemedAppearance(theme);
        tvIpAddress.setThemedAppearance(theme);
        tvConnectionLog.setThemedAppearance(theme);
    }

    /**
     * Shows zero first, then, if still attached, sets the base from the saved start time or the
     * current time and starts ticking; updateState calls it on LEVEL_CONNECTED.
     */
    public void resetChronometer() {
        if (chronoDuration == null) {
            return;
        }
        // Set before the attachment check so a detached fragment still shows zero rather than an
        // old duration.
        chronoDuration.setText(CommonUtilities.getDurationString(0));
        //get the connection start time and set it for chronometer to show the correct duration
        //some safety checks for activity and fragment availability
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (shp.contains("ac.vpn.androidapp.start_vpn_ts")) {
            chronoDuration.setBase(shp.getLong("ac.vpn.androidapp.start_vpn_ts", 0));
        } else {
            //just set the current time and start the chronometer as a default fallback if there is no start connection timestamp saved to preferences
            chronoDuration.setBase(System.currentTimeMillis());
        }
        chronoDuration.start();
    }

    /**
     * Writes the country and IP from the Connection, or valueIfUnavailable for both when it is
     * null; every caller passes "-".
     */
    private void adjustLocationInfoLayout(Connection info, String valueIfUnavailable) {
        if (tvLocation != null) {
            tvLocation.setText(info != null ? info.getFormattedCountryName() : valueIfUnavailable);
        }
        if (tvIpAddress != null) {
            tvIpAddress.setText(info != null ? info.getFormattedIp() : valueIfUnavailable);
        }
    }

    /**
     * The spinners show only when show is true and the hidden-progress preference is false. Once a
     * lookup has succeeded that preference is true, so later lookups keep showing the cached text
     * instead. Showing also refreshes that text from the last saved info.
     */
    private void showGeolocationProgress(boolean show) {
        //some safety checks for activity and fragment availability
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        boolean noData = show && !CommonUtilities.isProgressWhileComputingLocationInfoHidden(getContext());
        if (pbLocation != null) {
            pbLocation.setVisibility(noData ? View.VISIBLE : View.GONE);
        }
        if (pbIpAddress != null) {
            pbIpAddress.setVisibility(noData ? View.VISIBLE : View.GONE);
        }
        if (show) {
            adjustLocationInfoLayout(CommonUtilities.getLastKnownLocationInfo(getContext()), "-");
        }
    }

}
