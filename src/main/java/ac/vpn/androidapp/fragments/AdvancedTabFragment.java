/*
 * Shows the advanced settings tab, where each switch stores a boolean in the default shared
 * preferences and each button opens another screen. Three spinners pick an OpenVPN type, a
 * protocol/port pair and a DNS filter. They must be filled in that order, because the
 * protocol/port list is built from the selected type. Each spinner starts from the temporary
 * connect data, then from the stored VPN profile, then from its first item, and onStop writes all
 * three back as temporary connect data. Switch listeners write only on user changes, and every
 * themed view is refreshed through setThemedAppearance once the view is built.
 */
package ac.vpn.androidapp.fragments;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.VpnProfile;
import ac.vpn.androidapp.activities.AllowedAppsActivity;
import ac.vpn.androidapp.activities.ChartsActivity;
import ac.vpn.androidapp.activities.CreditsActivity;
import ac.vpn.androidapp.activities.LogWindow;
import ac.vpn.androidapp.adapters.DnsFilteringSpinnerAdapter;
import ac.vpn.androidapp.adapters.OpenVpnTypeSpinnerAdapter;
import ac.vpn.androidapp.adapters.ProtocolPortSpinnerAdapter;
import ac.vpn.androidapp.api.ExternalAppDatabase;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.utils.ProfileHelper;
import ac.vpn.androidapp.utils.SpinnerInteractionListener;
import ac.vpn.androidapp.utils.StaticData;
import ac.vpn.androidapp.utils.dnsfilter.DisabledDnsFilter;
import ac.vpn.androidapp.utils.dnsfilter.DnsFilter;
import ac.vpn.androidapp.utils.dnsfilter.SecureDnsFilter;
import ac.vpn.androidapp.utils.dnsfilter.SecurePlusLocalStreamingDnsFilter;
import ac.vpn.androidapp.utils.openvpntype.OpenVpnType;
import ac.vpn.androidapp.views.ThemedButton;
import ac.vpn.androidapp.views.ThemedLinearLayout;
import ac.vpn.androidapp.views.ThemedRelativeLayout;
import ac.vpn.androidapp.views.ThemedSwitchCompat;
import ac.vpn.androidapp.views.ThemedTextView;
import ac.vpn.androidapp.views.ThemedView;
import ac.vpn.androidapp.views.utils.SwitchCompatInteractionListener;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Built in onViewCreated, which binds every view, loads stored values before attaching listeners,
 * and applies the theme last; setThemedAppearance can later restyle all bound views at once.
 */
public class AdvancedTabFragment extends Fragment implements ThemedAppearanceSetter{

    /**
     * Tag string for this fragment; it is not read anywhere in this class.
     */
    public static final String TAG = "advanced_tab";

    /**
     * When true, the clear-allowed-apps row is set GONE in onViewCreated, though its listener and
     * summary are still set up.
     */
    public static final boolean ALWAYS_HIDE_CLEAR_ALLOWED_EXTERNAL_APPS = true;
    public static final boolean ALWAYS_HIDE_FIX_OWNERSHIP_OF_DEV_TUN = true;
    public static final boolean ALWAYS_HIDE_LOAD_TUN_MODULE = true;
    public static final boolean ALWAYS_HIDE_OPEN_VPN_3_CORE = true;

    private ThemedLinearLayout llProtocolPortContainer;

    private ThemedTextView tvProtocolLabel;
    private ThemedTextView tvPortLabel;

    private ThemedTextView tvDnsFilteringLabel;

    private ThemedLinearLayout llUseProtocolPortInConnectTab;
    private ThemedLinearLayout llUseSmallPackets;
    private ThemedLinearLayout llUseSystemProxy;


    private ThemedRelativeLayout rlUseChinaServerlist;
    private ThemedRelativeLayout rlUnblockLocal;

    private ThemedSwitchCompat scUseProtocolPortInConnectTab;
    private ThemedSwitchCompat scUseChinaServerList;
    private ThemedSwitchCompat scUseSmallPackets;
    private LinearLayout llOpenVpn3CoreContainer;
    private ThemedLinearLayout llOVpn3;
    private ThemedSwitchCompat scOVpn3;

    private ThemedTextView tvUseChinaServerListTitle;
    private ThemedTextView tvUseChinaServerListSummary;

    private ThemedSwitchCompat scUseSystemProxy;

    private ThemedSwitchCompat scUnblockLocal;

    private ThemedTextView tvUnblockLocalTitle;
    private ThemedTextView tvUnblockLocalSummary;

    private LinearLayout llClearApiContainer;
    private ThemedLinearLayout llClearApi;
    private ThemedTextView tvClearApiTitle;
    private ThemedTextView tvClearApiSummary;

    private ThemedRelativeLayout rlUseCM9FixContainer;
    private ThemedSwitchCompat scUseCM9Fix;
    private ThemedTextView tvUseCM9FixTitle;
    private ThemedTextView tvUseCM9FixSummary;

    private ThemedRelativeLayout rlLoadTunModuleContainer;
    private ThemedSwitchCompat scLoadTunModule;
    private ThemedTextView tvLoadTunModuleTitle;
    private ThemedTextView tvLoadTunModuleSummary;

    private LinearLayout llDeviceSpecificHacks;
    private Space sDeviceHacksOptionsSpacer;

    private LinearLayout llDisableLatencyTestContainer;
    private ThemedLinearLayout llDisableLatencyTest;
    private ThemedSwitchCompat scDisableLatencyTest;

    private LinearLayout llFavOnlyLatencyTestContainer;
    private ThemedRelativeLayout rlFavOnlyLatencyTest;
    private ThemedTextView tvFavOnlyLatencyTestTitle;
    private ThemedTextView tvFavOnlyLatencyTestSummary;
    private ThemedSwitchCompat scFavOnlyLatencyTest;
    private ThemedView vDisableFavOnlyLatencyTest;

    private ThemedButton bExcludeApps;
    private ThemedButton bShowLog;
    private ThemedButton bShowCharts;
    private ThemedButton bAlwaysOnVpn;
    private ThemedButton bTermsOfService;
    private ThemedButton bCredits;

    private ScrollView mScrollView;

    private Spinner mOpenVpnType;
    private Spinner mProtocolPort;
    private Spinner mDnsFiltering;

    /**
     * Created in onCreate, so it exists before onViewCreated calls setClearApiSummary and
     * getExtAppList.
     */
    private ExternalAppDatabase mExtapp;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built from the hosting activity; every read and removal of allowed external apps in this
        // fragment goes through this one instance.
        mExtapp = new ExternalAppDatabase(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tab_advanced, container, false);
    }

    @Override
    public void onViewCreated(final View rootView, Bundle savedInstanceState) {
        //keep the scroll view at the top on layout until the user scrolls
        mScrollView = rootView.findViewById(R.id.svMainScrollView);
        // While this listener is attached, every layout pass snaps the scroll view back to the
        // top, so content growing during layout does not leave it scrolled.
        mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(scrollViewGlobalLayoutListener);
        // The first scroll event detaches the layout listener, so after the user scrolls, layout
        // passes no longer reset the position; this scroll listener itself stays attached.
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Before Jelly Bean only the older removeGlobalOnLayoutListener name exists; both
                // branches detach the same listener object.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    mScrollView.getViewTreeObserver().removeGlobalOnLayoutListener(scrollViewGlobalLayoutListener);
                } else {
                    mScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(scrollViewGlobalLayoutListener);
                }
            }
        });

        llProtocolPortContainer = rootView.findViewById(R.id.llProtocolPortContainer);
        tvProtocolLabel = rootView.findViewById(R.id.tvProtocolLabel);
        tvPortLabel = rootView.findViewById(R.id.tvPortLabel);
        tvDnsFilteringLabel = rootView.findViewById(R.id.tvDnsFilteringLabel);

        mOpenVpnType = rootView.findViewById(R.id.spinnerOpenVpnType);
        //react only to selections made by the user
        mOpenVpnType.setOnTouchListener(openVpnTypeSpinnerInteractionListener);
        // The same listener is registered for touch and for selection, so a later rebuild of the
        // protocol list follows only a user's choice of type, not the setSelection calls below.
        mOpenVpnType.setOnItemSelectedListener(openVpnTypeSpinnerInteractionListener);

        // Adapter first, then selection: setOpenVpnType returns early when the spinner has no
        // adapter or the adapter is empty.
        setOpenVpnTypeAdapter();
        setOpenVpnType();

        mProtocolPort = rootView.findViewById(R.id.spinnerProtocolPort);

        // This runs after setOpenVpnType because setProtocolPortAdapter reads the type spinner's
        // current item to build the protocol/port list.
        setProtocolPortAdapter();
        setProtocolPort();

        mDnsFiltering = rootView.findViewById(R.id.spinnerDnsFiltering);

        setDnsFilteringAdapter();
        setDnsFiltering();

        llUseProtocolPortInConnectTab = rootView.findViewById(R.id.llUseProtocolPortInConnectTab);
        scUseProtocolPortInConnectTab = rootView.findViewById(R.id.scUseProtocolPortInConnectTab);
        // The stored value is applied before any listener is attached, so loading it does not
        // write it back; a missing key reads as false.
        scUseProtocolPortInConnectTab.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("useprotocolportinconnecttab", false));

        SwitchCompatInteractionListener switchCompatInteractionListener = new SwitchCompatInteractionListener() {
            @Override
            public void onUserCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Each user toggle is saved at once with apply(), which writes asynchronously.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("useprotocolportinconnecttab", isChecked).apply();
            }
        };

        scUseProtocolPortInConnectTab.setOnTouchListener(switchCompatInteractionListener);
        scUseProtocolPortInConnectTab.setOnCheckedChangeListener(switchCompatInteractionListener);

        rlUseChinaServerlist = rootView.findViewById(R.id.rlUseChinaServerlist);
        scUseChinaServerList = rootView.findViewById(R.id.scUseChinaServerlist);
        scUseChinaServerList.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("usechinaserverlist", false));

        switchCompatInteractionListener = new SwitchCompatInteractionListener() {
            @Override
            public void onUserCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Besides storing the flag, switching server lists clears the server and news sync
                // timestamps, so the next sync does not treat old data as current.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("usechinaserverlist", isChecked).apply();

                CommonUtilities.clearServersSyncTS(getActivity());

                CommonUtilities.clearNewsSyncTS(getActivity());
            }
        };

        scUseChinaServerList.setOnTouchListener(switchCompatInteractionListener);
        scUseChinaServerList.setOnCheckedChangeListener(switchCompatInteractionListener);

        tvUseChinaServerListTitle = rootView.findViewById(R.id.tvUseChinaServerListTitle);
        tvUseChinaServerListSummary = rootView.findViewById(R.id.tvUseChinaServerListSummary);

        llUseSmallPackets = rootView.findViewById(R.id.llUseSmallPackets);
        scUseSmallPackets = rootView.findViewById(R.id.scUseSmallPackets);
        scUseSmallPackets.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("usesmallpackets", false));

        switchCompatInteractionListener = new SwitchCompatInteractionListener() {
            @Override
            public void onUserCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("usesmallpackets", isChecked).apply();
            }
        };

        scUseSmallPackets.setOnTouchListener(switchCompatInteractionListener);
        scUseSmallPackets.setOnCheckedChangeListener(switchCompatInteractionListener);

        llUseSystemProxy = rootView.findViewById(R.id.llUseSystemProxy);
        scUseSystemProxy = rootView.findViewById(R.id.scUseSystemProxy);
        scUseSystemProxy.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("usesystemproxy", false));

        switchCompatInteractionListener = new SwitchCompatInteractionListener() {
            @Override
            public void onUserCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("usesystemproxy", isChecked).apply();
            }
        };

        scUseSystemProxy.setOnTouchListener(switchCompatInteractionListener);
        scUseSystemProxy.setOnCheckedChangeListener(switchCompatInteractionListener);

        rlUnblockLocal = rootView.findViewById(R.id.rlUnblockLocal);
        scUnblockLocal = rootView.findViewById(R.id.scUnblockLocal);
        // The key is camel case, unlike most keys in this method, so readers elsewhere must use
        // this exact spelling.
        scUnblockLocal.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("unblockLocal", false));

        switchCompatInteractionListener = new SwitchCompatInteractionListener() {
            @Override
            public void onUserCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("unblockLocal", isChecked).apply();
            }
        };

        scUnblockLocal.setOnTouchListener(switchCompatInteractionListener);
        scUnblockLocal.setOnCheckedChangeListener(switchCompatInteractionListener);

        tvUnblockLocalTitle = rootView.findViewById(R.id.tvUnblockLocalTitle);
        tvUnblockLocalSummary = rootView.findViewById(R.id.tvUnblockLocalSummary);

        llOpenVpn3CoreContainer = rootView.findViewById(R.id.llOpenVpn3CoreContainer);
        llOVpn3 = rootView.findViewById(R.id.llOVpn3);
        scOVpn3 = rootView.findViewById(R.id.scOVpn3);

        // Loads and wires the OpenVPN 3 core switch; that method also hides its container.
        setOpenVpn3CorePreference();

        llClearApiContainer = rootView.findViewById(R.id.llClearApiContainer);
        if (ALWAYS_HIDE_CLEAR_ALLOWED_EXTERNAL_APPS) {
            // The row and its click handler are still set up below, so turning this constant off
            // is enough to show a working row again.
            llClearApiContainer.setVisibility(View.GONE);
        }
        llClearApi = rootView.findViewById(R.id.llClearApi);
        tvClearApiTitle = rootView.findViewById(R.id.tvClearApiTitle);
        tvClearApiSummary = rootView.findViewById(R.id.tvClearApiSummary);

        // Must run after the three views above are bound, since it sets the container's enabled
        // state and the summary text.
        setClearApiSummary();

        llClearApiContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is wrapped in a ContextThemeWrapper built from the app's current
                // theme, so it matches the light or dark look of the tab.
                AlertDialog.Builder adb=new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                        CommonUtilities.getDialogTheme(CommonUtilities.getTheme(getActivity()))));

                adb.setPositiveButton(getString(R.string.clear), new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button clears the list, after which the summary is
                        // rebuilt so the row shows it is empty and becomes disabled.
                        if (which == AlertDialog.BUTTON_POSITIVE) {
                            mExtapp.clearAllApiApps();
                            setClearApiSummary();
                        }
                    }
                });

                adb.setNegativeButton(android.R.string.cancel, null);

                // The names are joined with newlines so each allowed app sits on its own line in
                // the dialog message.
                adb.setMessage(getString(R.string.clearappsdialog, getExtAppList("\n")));

                adb.show();
            }
        });

        rlUseCM9FixContainer = rootView.findViewById(R.id.rlUseCM9FixContainer);
        scUseCM9Fix = rootView.findViewById(R.id.scUseCM9Fix);
        tvUseCM9FixTitle = rootView.findViewById(R.id.tvUseCM9FixTitle);
        tvUseCM9FixSummary = rootView.findViewById(R.id.tvUseCM9FixSummary);

        rlLoadTunModuleContainer = rootView.findViewById(R.id.rlLoadTunModuleContainer);
        scLoadTunModule = rootView.findViewById(R.id.scLoadTunModule);
        tvLoadTunModuleTitle = rootView.findViewById(R.id.tvLoadTunModuleTitle);
        tvLoadTunModuleSummary = rootView.findViewById(R.id.tvLoadTunModuleSummary);

        llDeviceSpecificHacks = rootView.findViewById(R.id.llDeviceSpecificHacks);
        sDeviceHacksOptionsSpacer = rootView.findViewById(R.id.sDeviceHacksOptionsSpacer);

        // Needs both device-hack containers and the section views bound above, since it reads
        // their visibility to decide whether the section shows.
        setupDeviceSpecificHacks();

        llDisableLatencyTestContainer = rootView.findViewById(R.id.llDisableLatencyTestContainer);
        llDisableLatencyTest = rootView.findViewById(R.id.llDisableLatencyTest);
        scDisableLatencyTest = rootView.findViewById(R.id.scDisableLatencyTest);

        // The disable-latency switch must be wired before the favourites-only switch only for
        // loading; its listener reads scFavOnlyLatencyTest, which is bound a few lines later and
        // before any user can touch it.
        setDisableLatencyTestPreference();

        llFavOnlyLatencyTestContainer = rootView.findViewById(R.id.llFavOnlyLatencyTestContainer);
        rlFavOnlyLatencyTest = rootView.findViewById(R.id.rlFavOnlyLatencyTest);
        tvFavOnlyLatencyTestTitle = rootView.findViewById(R.id.tvFavOnlyLatencyTestTitle);
        tvFavOnlyLatencyTestSummary = rootView.findViewById(R.id.tvFavOnlyLatencyTestSummary);
        scFavOnlyLatencyTest = rootView.findViewById(R.id.scFavOnlyLatencyTest);
        vDisableFavOnlyLatencyTest = rootView.findViewById(R.id.vDisableFavOnlyLatencyTest);

        // Sets the favourites-only switch from its own key and its enabled state from the
        // disable-latency key, so both rows start consistent.
        setFavOnlyLatencyTestPreference();

        // The exclude-apps row is hidden below Lollipop (API 21) and shown on newer releases.
        rootView.findViewById(R.id.llExcludeApps).setVisibility(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP?View.GONE:View.VISIBLE);

        bExcludeApps = rootView.findViewById(R.id.bExcludeApps);
        bExcludeApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                Intent intent = new Intent(getActivity(), AllowedAppsActivity.class);
                // REORDER_TO_FRONT brings an existing instance of the activity forward instead of
                // stacking another copy; the log and charts buttons do the same.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });

        bShowLog = rootView.findViewById(R.id.bShowLog);
        bShowLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                Intent intent = new Intent(getActivity(), LogWindow.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });

        bShowCharts = rootView.findViewById(R.id.bShowCharts);
        bShowCharts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                Intent intent = new Intent(getActivity(), ChartsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });

        bAlwaysOnVpn = rootView.findViewById(R.id.bAlwaysOnVpn);
        bAlwaysOnVpn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes this fragment along with the context, so the helper can start the system
                // VPN settings screen from it.
                CommonUtilities.openVpnSettings(getContext(), AdvancedTabFragment.this);
            }
        });

        bTermsOfService = rootView.findViewById(R.id.bTermsOfService);
        bTermsOfService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a fixed web address with ACTION_VIEW; when no installed app handles it,
                // startActivity throws ActivityNotFoundException and a long toast asks the user to
                // install a browser.
                try{
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://anonto.pw/?to=https://vpn-provider.example/legal"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(),
                            "No application can handle this request. Please install a web browser.",  Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });

        bCredits = rootView.findViewById(R.id.bCredits);
        bCredits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other buttons, this intent has no REORDER_TO_FRONT flag, so each tap
                // starts a new credits activity.
                Intent intent = new Intent(getActivity(), CreditsActivity.class);
                startActivity(intent);
            }
        });

        // Runs last because setThemedAppearance touches every field bound above and the spinner
        // adapters set earlier in this method.
        setThemedAppearance(CommonUtilities.getTheme(getActivity()));
    }

    @Override
    public void onViewStateRestored (Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Restoring the view state can bring back an old scroll offset, so the reset to the top is
        // posted to run after that restore has been applied.
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.scrollTo(0, 0);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // When no VPN connection is active, the stored VPN start timestamp is removed each time
        // the tab resumes, so a stale start time is not kept.
        if (!ProfileHelper.isConnectedToVPN(getActivity())) {
            SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            ed.remove("ac.vpn.androidapp.start_vpn_ts");
            ed.apply();
        }
    }

    @Override
    public void onStop() {
        // The spinner items are cast to the types their adapters hold; a spinner with no selection
        // gives null, which is passed on as is.
        final OpenVpnType openVpnType = (OpenVpnType) mOpenVpnType.getSelectedItem();
        final Map.Entry<String, Integer> protocolPort = (Map.Entry<String, Integer>) mProtocolPort.getSelectedItem();
        final DnsFilter dnsFilter = (DnsFilter) mDnsFiltering.getSelectedItem();

        // The current type, protocol/port and DNS filter are stored as temporary connect data,
        // with null as the first value; the set methods read this back first when the view is next
        // created.
        CommonUtilities.saveTmpConnectData(getActivity(), null, openVpnType, protocolPort, dnsFilter);

        super.onStop();
    }

    private void setOpenVpn3CorePreference() {
        // The row is always hidden and the switch disabled, yet the stored ovpn3 value is still
        // loaded and a listener wired.
        llOpenVpn3CoreContainer.setVisibility(View.GONE);
        scOVpn3.setEnabled(false);
        // The stored value is applied before the listener is attached, so it is not written back
        // on load.
        scOVpn3.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("ovpn3", false));
        SwitchCompatInteractionListener switchCompatInteractionListener = new SwitchCompatInteractionListener() {
            @Override
            public void onUserCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("ovpn3", isChecked).apply();
            }
        };

        scOVpn3.setOnTouchListener(switchCompatInteractionListener);
        scOVpn3.setOnCheckedChangeListener(switchCompatInteractionListener);
    }

    private void setupUseCM9FixPreference() {
        // The row is hidden unconditionally; the switch is still loaded and wired so the stored
        // value stays readable.
        rlUseCM9FixContainer.setVisibility(View.GONE);
        scUseCM9Fix.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("useCM9Fix", false));
        // Enabled when already on, or on Android 4.2 (API 17) and older; on newer releases a
        // switch that is on can be turned off but not turned on again.
        scUseCM9Fix.setEnabled(scUseCM9Fix.isChecked() || Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1);
        SwitchCompatInteractionListener switchCompatInteractionListener = new SwitchCompatInteractionListener() {
            @Override
            public void onUserCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("useCM9Fix", isChecked).apply();
            }
        };

        scUseCM9Fix.setOnTouchListener(switchCompatInteractionListener);
        scUseCM9Fix.setOnCheckedChangeListener(switchCompatInteractionListener);
    }

    private void setupLoadTunModulePreference() {
        rlLoadTunModuleContainer.setVisibility(View.GONE);
        // Enabled only when a tun module file of more than 10 bytes is found; the stored value is
        // loaded either way.
        scLoadTunModule.setEnabled(isTunModuleAvailable());
        scLoadTunModule.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("loadTunModule", false));
        SwitchCompatInteractionListener switchCompatInteractionListener = new SwitchCompatInteractionListener() {
            @Override
            public void onUserCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("loadTunModule", isChecked).apply();
            }
        };

        scLoadTunModule.setOnTouchListener(switchCompatInteractionListener);
        scLoadTunModule.setOnCheckedChangeListener(switchCompatInteractionListener);
    }

    private void setupDeviceSpecificHacks() {
        setupUseCM9FixPreference();
        setupLoadTunModulePreference();

        // The section shows if either hack row is visible; both helpers above set their rows GONE,
        // so on this path the section ends GONE.
        llDeviceSpecificHacks.setVisibility((rlUseCM9FixContainer.getVisibility() == View.VISIBLE || rlLoadTunModuleContainer.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
        // The spacer between the two rows is needed only when both are visible; with one or none
        // it is GONE.
        sDeviceHacksOptionsSpacer.setVisibility((rlUseCM9FixContainer.getVisibility() == View.VISIBLE && rlLoadTunModuleContainer.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
    }

    private boolean isTunModuleAvailable() {
        // File.length() returns 0 for a missing file, so this is true only when the module exists
        // and is larger than 10 bytes; for example, an empty placeholder file gives false.
        return (new File("/system/lib/modules/tun.ko")).length() > 10;
    }


    private void setDisableLatencyTestPreference() {
        scDisableLatencyTest.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("disable_latency_test", false));
        SwitchCompatInteractionListener switchCompatInteractionListener = new SwitchCompatInteractionListener() {
            @Override
            public void onUserCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("disable_latency_test", isChecked).apply();
                // Turning latency tests off disables the favourites-only switch, and the overlay
                // view is shown whenever that switch is disabled, so both follow the stored flag.
                scFavOnlyLatencyTest.setEnabled(!isChecked);
                vDisableFavOnlyLatencyTest.setVisibility(scFavOnlyLatencyTest.isEnabled() ? View.GONE : View.VISIBLE);
            }
        };

        scDisableLatencyTest.setOnTouchListener(switchCompatInteractionListener);
        scDisableLatencyTest.setOnCheckedChangeListener(switchCompatInteractionListener);
    }

    private void setFavOnlyLatencyTestPreference() {
        scFavOnlyLatencyTest.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("fav_only_latency_test", false));
        SwitchCompatInteractionListener switchCompatInteractionListener = new SwitchCompatInteractionListener() {
            @Override
            public void onUserCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("fav_only_latency_test", isChecked).apply();
            }
        };

        scFavOnlyLatencyTest.setOnTouchListener(switchCompatInteractionListener);
        scFavOnlyLatencyTest.setOnCheckedChangeListener(switchCompatInteractionListener);
        // The enabled state comes from the stored disable flag rather than the other switch, so it
        // is correct even if this runs first.
        scFavOnlyLatencyTest.setEnabled(!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("disable_latency_test", false));
        // Same overlay rule as the disable-latency listener: overlay visible exactly when the
        // switch is disabled.
        vDisableFavOnlyLatencyTest.setVisibility(scFavOnlyLatencyTest.isEnabled() ? View.GONE : View.VISIBLE);
    }

    private String getExtAppList(final String separator) {
        final PackageManager pm = getActivity().getPackageManager();
        // Starts as null so the first name gets no leading separator; if no listed package
        // resolves, the method returns null, not an empty string.
        String ret = null;

        // Builds a separator-joined list of app labels; for packages A and B with ", " the result
        // is "A, B".
        for(String pkgName : mExtapp.getExtAppList()) {
            try {
                ApplicationInfo ai = pm.getApplicationInfo(pkgName, 0);
                if (ret == null) {
                    ret = "";
                } else {
                    ret += separator;
                }
                // loadLabel gives the user-facing app name from the package manager, not the
                // package name.
                ret += ai.loadLabel(pm);
            } catch (final PackageManager.NameNotFoundException e) {
                //the app is no longer installed, drop it from the allowed list
                mExtapp.removeApp(pkgName);
            }
        }

        return ret;
    }

    private void setClearApiSummary(){
        // This runs first because it removes packages that are no longer installed, so the
        // emptiness check below reads the list after that cleanup.
        String extAppList = getExtAppList(", ");
        // An empty list disables the row and shows the no-apps text; otherwise the names are
        // filled into the allowed-apps string.
        if (mExtapp.getExtAppList().isEmpty()) {
            llClearApiContainer.setEnabled(false);
            tvClearApiSummary.setText(getString(R.string.no_external_app_allowed));
        } else {
            llClearApiContainer.setEnabled(true);
            tvClearApiSummary.setText(getString(R.string.allowed_apps, extAppList));
        }
    }

    @Override
    public void setThemedAppearance(int itemTheme) {
        llProtocolPortContainer.setThemedAppearance(itemTheme);
        // Only the top padding changes: 20 dp for the light theme and 0 dp for others; left, right
        // and bottom keep their current values.
        llProtocolPortContainer.setPadding(llProtocolPortContainer.getPaddingLeft(),
                CommonUtilities.dpToPx(getContext(), itemTheme == PreferencesTabFragment.Theme.LIGHT ? 20 : 0),
                llProtocolPortContainer.getPaddingRight(),
                llProtocolPortContainer.getPaddingBottom());
        tvProtocolLabel.setThemedAppearance(itemTheme);
        tvPortLabel.setThemedAppearance(itemTheme);
        tvDnsFilteringLabel.setThemedAppearance(itemTheme);
        // The spinner adapters are restyled through their own setTheme; the null checks cover a
        // spinner that has no adapter yet.
        OpenVpnTypeSpinnerAdapter openVpnTypeSpinnerAdapter = (OpenVpnTypeSpinnerAdapter) mOpenVpnType.getAdapter();
        if(openVpnTypeSpinnerAdapter != null) {
            openVpnTypeSpinnerAdapter.setTheme(itemTheme);
        }
        ProtocolPortSpinnerAdapter protocolPortSpinnerAdapter = (ProtocolPortSpinnerAdapter) mProtocolPort.getAdapter();
        if(protocolPortSpinnerAdapter != null) {
            protocolPortSpinnerAdapter.setTheme(itemTheme);
        }
        DnsFilteringSpinnerAdapter dnsFilteringSpinnerAdapter = (DnsFilteringSpinnerAdapter) mDnsFiltering.getAdapter();
        if(dnsFilteringSpinnerAdapter != null) {
            dnsFilteringSpinnerAdapter.setTheme(itemTheme);
        }
        llUseProtocolPortInConnectTab.setThemedAppearance(itemTheme);
        scUseProtocolPortInConnectTab.setThemedAppearance(itemTheme);
        rlUseChinaServerlist.setThemedAppearance(itemTheme);
        scUseChinaServerList.setThemedAppearance(itemTheme);
        tvUseChinaServerListTitle.setThemedAppearance(itemTheme);
        tvUseChinaServerListSummary.setThemedAppearance(itemTheme);
        llUseSmallPackets.setThemedAppearance(itemTheme);
        scUseSmallPackets.setThemedAppearance(itemTheme);
        llUseSystemProxy.setThemedAppearance(itemTheme);
        scUseSystemProxy.setThemedAppearance(itemTheme);
        rlUnblockLocal.setThemedAppearance(itemTheme);
        scUnblockLocal.setThemedAppearance(itemTheme);
        tvUnblockLocalTitle.setThemedAppearance(itemTheme);
        tvUnblockLocalSummary.setThemedAppearance(itemTheme);
        llOVpn3.setThemedAppearance(itemTheme);
        scOVpn3.setThemedAppearance(itemTheme);
        llClearApi.setThemedAppearance(itemTheme);
        tvClearApiTitle.setThemedAppearance(itemTheme);
        tvClearApiSummary.setThemedAppearance(itemTheme);
        rlUseCM9FixContainer.setThemedAppearance(itemTheme);
        scUseCM9Fix.setThemedAppearance(itemTheme);
        tvUseCM9FixTitle.setThemedAppearance(itemTheme);
        tvUseCM9FixSummary.setThemedAppearance(itemTheme);
        rlLoadTunModuleContainer.setThemedAppearance(itemTheme);
        scLoadTunModule.setThemedAppearance(itemTheme);
        tvLoadTunModuleTitle.setThemedAppearance(itemTheme);
        tvLoadTunModuleSummary.setThemedAppearance(itemTheme);
        llDisableLatencyTest.setThemedAppearance(itemTheme);
        scDisableLatencyTest.setThemedAppearance(itemTheme);
        rlFavOnlyLatencyTest.setThemedAppearance(itemTheme);
        tvFavOnlyLatencyTestTitle.setThemedAppearance(itemTheme);
        tvFavOnlyLatencyTestSummary.setThemedAppearance(itemTheme);
        scFavOnlyLatencyTest.setThemedAppearance(itemTheme);
        vDisableFavOnlyLatencyTest.setThemedAppearance(itemTheme);
        bExcludeApps.setThemedAppearance(itemTheme);
        bShowLog.setThemedAppearance(itemTheme);
        bShowCharts.setThemedAppearance(itemTheme);
        bAlwaysOnVpn.setThemedAppearance(itemTheme);
        bTermsOfService.setThemedAppearance(itemTheme);
        bCredits.setThemedAppearance(itemTheme);
    }

    private void setOpenVpnTypeAdapter(){
        OpenVpnTypeSpinnerAdapter openVpnTypeSpinnerAdapter = new OpenVpnTypeSpinnerAdapter(
                getActivity(),
                CommonUtilities.getTheme(getActivity())
        );

        mOpenVpnType.setAdapter(openVpnTypeSpinnerAdapter);
    }

    private void setOpenVpnType() {
        // Fails quietly, with no selection made, when the spinner is unbound or its adapter has no
        // items.
        final OpenVpnTypeSpinnerAdapter openVpnTypeSpinnerAdapter = mOpenVpnType != null ? (OpenVpnTypeSpinnerAdapter) mOpenVpnType.getAdapter() : null;
        if (openVpnTypeSpinnerAdapter == null || openVpnTypeSpinnerAdapter.isEmpty()) {
            return;
        }
        // First choice is the type saved as temporary connect data by onStop; it is matched
        // against the adapter items with equals.
        OpenVpnType openVpnType = CommonUtilities.getTmpOpenVpnType(getActivity());
        boolean gotSelection = false;
        if (openVpnType != null) {
            for (int i = 0; i < openVpnTypeSpinnerAdapter.getCount(); i++) {
                OpenVpnType openVpnTypeItem = (OpenVpnType) openVpnTypeSpinnerAdapter.getItem(i);
                if (openVpnType.equals(openVpnTypeItem)) {
                    mOpenVpnType.setSelection(i);
                    gotSelection = true;
                    break;
                }
            }
        }
        if (gotSelection) {
            return;
        }

        // Second choice is the type stored in the existing VPN profile; a profile with a null type
        // matches nothing.
        VpnProfile mData = ProfileHelper.getExistingVpnProfile(getActivity());
        if (mData != null) {
            for (int i = 0; i < openVpnTypeSpinnerAdapter.getCount(); i++) {
                OpenVpnType openVpnTypeItem = (OpenVpnType) openVpnTypeSpinnerAdapter.getItem(i);
                if (mData.openVpnType != null && mData.openVpnType.equals(openVpnTypeItem)) {
                    mOpenVpnType.setSelection(i);
                    gotSelection = true;
                    break;
                }
            }
        }
        if (gotSelection) {
            return;
        }

        // With neither source matching an item, the first item of the adapter is selected.
        mOpenVpnType.setSelection(0);
    }

    private void setProtocolPortAdapter(){
        OpenVpnType openVpnType = (OpenVpnType) mOpenVpnType.getSelectedItem();
        // The protocol/port map comes from the configuration loaded for the selected type, so a
        // different type can give a different list of choices.
        LinkedHashMap<String, Integer[]> protocolPortList = StaticData.getInstance().loadConfiguration(openVpnType).getProtocolPortList(getActivity());

        ProtocolPortSpinnerAdapter protocolPortSpinnerAdapter = new ProtocolPortSpinnerAdapter(
                getActivity(),
                protocolPortList,
                CommonUtilities.getTheme(getActivity())
        );
        // Setting a new adapter on a spinner with items selects position 0; setProtocolPort may
        // then choose another position.
        mProtocolPort.setAdapter(protocolPortSpinnerAdapter);
    }

    private void setProtocolPort() {
        final ProtocolPortSpinnerAdapter protocolPortSpinnerAdapter = mProtocolPort != null ? (ProtocolPortSpinnerAdapter) mProtocolPort.getAdapter() : null;
        if (protocolPortSpinnerAdapter == null || protocolPortSpinnerAdapter.isEmpty()) {
            return;
        }
        boolean gotSelection = false;
        Map.Entry<String, Integer> protocolPort = CommonUtilities.getTmpProtocolPort(getActivity());
        // The saved pair is used only when it and both its key and value are non-null; otherwise
        // the profile fallback below runs.
        if (protocolPort != null && protocolPort.getKey() != null && protocolPort.getValue() != null) {
            int position = 0;

            // Spinner positions are flat across all protocols, in the map's key order, with each
            // earlier protocol adding its port count; with UDP [443, 80] followed by TCP [443,
            // 8080], a saved TCP 8080 gives position 2 + 1 = 3.
            for(String protocolKey : ((ProtocolPortSpinnerAdapter) mProtocolPort.getAdapter()).getDatalist().keySet()) {
                if (protocolPort.getKey().equals(protocolKey)) {
                    for (int i = 0; i < ((ProtocolPortSpinnerAdapter) mProtocolPort.getAdapter()).getDatalist().get(protocolKey).length; i++) {
                        Integer portInt = Integer.valueOf(((ProtocolPortSpinnerAdapter) mProtocolPort.getAdapter()).getDatalist().get(protocolKey)[i]);
                        if (portInt.equals(protocolPort.getValue())) {
                            mProtocolPort.setSelection(position + i);
                            gotSelection = true;
                            break;
                        }
                    }
                } else {
                    position += ((ProtocolPortSpinnerAdapter) mProtocolPort.getAdapter()).getDatalist().get(protocolKey).length;
                }

                if (gotSelection) {
                    break;
                }
            }
        }
        if (gotSelection) {
            return;
        }

        // Second choice is the stored profile, where the protocol is known only as UDP or not UDP,
        // so the key test below compares against that flag instead of a key name.
        final VpnProfile mData = ProfileHelper.getExistingVpnProfile(getActivity());
        gotSelection = false;
        if (mData != null) {
            int position = 0;

            for(String protocolKey : ((ProtocolPortSpinnerAdapter) mProtocolPort.getAdapter()).getDatalist().keySet()) {
                // A key matches when its being "udp", ignoring case, agrees with the profile's
                // mUseUdp; the port is then compared to mServerPort after Integer.valueOf.
                if (mData.mUseUdp == protocolKey.equalsIgnoreCase("udp")) {
                    for (int i = 0; i < ((ProtocolPortSpinnerAdapter) mProtocolPort.getAdapter()).getDatalist().get(protocolKey).length; i++) {
                        Integer portInt = Integer.valueOf(((ProtocolPortSpinnerAdapter) mProtocolPort.getAdapter()).getDatalist().get(protocolKey)[i]);
                        if (portInt.equals(Integer.valueOf(mData.mServerPort))) {
                            mProtocolPort.setSelection(position + i);
                            gotSelection = true;
                            break;
                        }
                    }
                } else {
                    position += ((ProtocolPortSpinnerAdapter) mProtocolPort.getAdapter()).getDatalist().get(protocolKey).length;
                }

                if (gotSelection) {
                    break;
                }
            }
        }
        if (gotSelection) {
            return;
        }

        // Neither source gave a match, so the first protocol/port pair is chosen.
        mProtocolPort.setSelection(0);
    }

    private void setDnsFilteringAdapter(){
        // The list order fixes the spinner positions: the disabled filter is at 0, which is the
        // fallback choice in setDnsFiltering.
        ArrayList<DnsFilter> dnsFilterList = new ArrayList<DnsFilter>(){{
            add(DisabledDnsFilter.build());
            add(SecureDnsFilter.build());
            add(SecurePlusLocalStreamingDnsFilter.build());
        }};

        DnsFilteringSpinnerAdapter dnsFilteringSpinnerAdapter = new DnsFilteringSpinnerAdapter(
                getActivity(),
                dnsFilterList,
                CommonUtilities.getTheme(getActivity())
        );

        mDnsFiltering.setAdapter(dnsFilteringSpinnerAdapter);
    }

    private void setDnsFiltering() {
        final DnsFilteringSpinnerAdapter dnsFilteringSpinnerAdapter = mDnsFiltering != null ? (DnsFilteringSpinnerAdapter) mDnsFiltering.getAdapter() : null;
        if (dnsFilteringSpinnerAdapter == null || dnsFilteringSpinnerAdapter.isEmpty()) {
            return;
        }
        boolean gotSelection = false;
        // First choice is the filter saved as temporary connect data, matched with equals against
        // each adapter item.
        DnsFilter dnsFilter = CommonUtilities.getTmpDnsFilter(getActivity());
        if (dnsFilter != null) {
            for (int i = 0; i < dnsFilteringSpinnerAdapter.getCount(); i++) {
                DnsFilter dnsFilterItem = (DnsFilter) dnsFilteringSpinnerAdapter.getItem(i);
                if (dnsFilter.equals(dnsFilterItem)) {
                    mDnsFiltering.setSelection(i);
                    gotSelection = true;
                    break;
                }
            }
            if (gotSelection) {
                return;
            }
        }

        VpnProfile data = ProfileHelper.getExistingVpnProfile(getActivity());
        if (data != null) {
            // Second choice is the filter derived from the stored profile; without a profile the
            // value is null and this pass is skipped.
            dnsFilter = DnsFilter.from(data);
        } else {
            dnsFilter = null;
        }
        gotSelection = false;
        if (dnsFilter != null) {
            for (int i = 0; i < dnsFilteringSpinnerAdapter.getCount(); i++) {
                DnsFilter dnsFilterItem = (DnsFilter) dnsFilteringSpinnerAdapter.getItem(i);
                if (dnsFilter.equals(dnsFilterItem)) {
                    mDnsFiltering.setSelection(i);
                    gotSelection = true;
                    break;
                }
            }
        }
        if (gotSelection) {
            return;
        }

        // No match from either source, so position 0, the disabled filter, is selected.
        mDnsFiltering.setSelection(0);
    }

    /**
     * Kept in a field so the scroll listener can detach exactly this object; until then each
     * global layout scrolls the view to the top.
     */
    private ViewTreeObserver.OnGlobalLayoutListener scrollViewGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            mScrollView.scrollTo(0, 0);
        }
    };

    /**
     * Only selections the user makes rebuild the protocol/port list; the selections made in code
     * while loading do not trigger a rebuild.
     */
    private SpinnerInteractionListener openVpnTypeSpinnerInteractionListener = new SpinnerInteractionListener() {
        @Override
        public void onUserItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // The new adapter reflects the newly chosen type; setProtocolPort is not called here,
            // so the previous protocol/port choice is not restored and the first entry becomes
            // selected.
            setProtocolPortAdapter();
        }

        @Override
        public void onUserNothingSelected(AdapterView<?> adapterView) {

        }
    };
}
