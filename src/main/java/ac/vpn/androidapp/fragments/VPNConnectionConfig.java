/*
 * Lets the user enter credentials, pick a server type, server location and protocol/port, and
 * start or stop an OpenVPN connection. onViewCreated builds the three spinners; the server list
 * comes from a local cache or, when that is stale or empty, from ApiClientService, whose replies
 * reach the inner receiver and rebuild the location spinner. Spinner selections are restored from
 * the saved-instance Bundle, from the retained views, or from the stored default VpnProfile, in
 * that order of preference. Connecting writes the choices into that profile, saves it and launches
 * LaunchVPN. VpnStatus state callbacks then drive the Connect button's text, colour and enabled
 * state.
 */
package ac.vpn.androidapp.fragments;

import ac.vpn.androidapp.LaunchVPN;
import ac.vpn.androidapp.R;
import ac.vpn.androidapp.VpnProfile;
import ac.vpn.androidapp.activities.DisconnectVPN;
import ac.vpn.androidapp.adapters.OpenVpnTypeSpinnerAdapter;
import ac.vpn.androidapp.adapters.ProtocolPortSpinnerAdapter;
import ac.vpn.androidapp.adapters.ServersSpinnerAdapter;
import ac.vpn.androidapp.utils.ApiClientService;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.utils.ImplementedEntry;
import ac.vpn.androidapp.utils.ProfileHelper;
import ac.vpn.androidapp.utils.Server;
import ac.vpn.androidapp.utils.ServersSyncTriggerType;
import ac.vpn.androidapp.utils.SpinnerInteractionListener;
import ac.vpn.androidapp.utils.StaticData;
import ac.vpn.androidapp.utils.openvpntype.OpenVpnType;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.json.JSONArray;

/**
 * Registers itself as a VpnStatus.StateListener from onAttach and removes itself in onDetach, so
 * updateState only arrives while the fragment is attached.
 */
public class VPNConnectionConfig extends Fragment implements VpnStatus.StateListener {

    /**
     * Public tag constant, presumably used by the host when adding or finding this fragment;
     * nothing in this class reads it.
     */
    public static final String TAG = "connection_config";
    /**
     * Request code for the DisconnectVPN activity; onActivityResult uses it to tell that
     * activity's result apart from any other.
     */
    private static final int DISCONNECT_VPN_REQUEST_CODE = 100;
    /**
     * Guards the one-time setup in the two onAttach overloads, so the state listener and the
     * result receiver are created once even if both overloads run for the same attach.
     */
    private boolean isOnAttach = false;
    private EditText mUserName, mPassword;
    private CheckBox mShowPassword, mSavePassword;
    private Spinner mServerLocation, mOpenVpnType, mProtocolPort;
    private RelativeLayout noAvailableServers;
    /**
     * Progress dialog shown while the server list is fetched; it is shared by the result
     * receivers, which open and dismiss it across separate callbacks.
     */
    private ProgressDialog dialog;
    private Button refetchServers, refreshLocations, mConnect;
    /**
     * Passed to ApiClientService inside every server-list request Intent; its callbacks run on the
     * Handler created in onAttach.
     */
    private ApiClientService.RestResultReceiver apiResultReceiver;
    private ScrollView mScrollView;
    /**
     * Rebuilds the protocol/port spinner whenever the user picks a different OpenVPN type, because
     * the available ports depend on the type's configuration.
     */
    private SpinnerInteractionListener openVpnTypeSpinnerInteractionListener = new SpinnerInteractionListener() {
        @Override
        public void onUserItemSelected(AdapterView<?> parent, View view, int position, long id) {
            setServerProtocolPortAdapter();
        }

        @Override
        public void onUserNothingSelected(AdapterView<?> parent) {
        }
    };
    /**
     * Forces the scroll view back to the top on every layout pass; setListeners removes it at the
     * first scroll so that later layouts don't undo the user's scrolling.
     */
    private ViewTreeObserver.OnGlobalLayoutListener scrollViewGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            mScrollView.scrollTo(0, 0);
        }
    };

    /**
     * Older attach overload, kept for platforms that only call the Activity version; it does the
     * same guarded setup as the Context version.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!isOnAttach) {
            VpnStatus.addStateListener(this);
            // The receiver gets a NoRetryRetryPolicy, so its retry branch is governed by that
            // policy's max retries, initial delay and backoff values.
            apiResultReceiver = new ApiResultReceiver(new Handler(), new ApiClientService.NoRetryRetryPolicy());
        }
        isOnAttach = true;
    }

    /**
     * Context overload of the attach callback; the shared isOnAttach flag makes the setup here and
     * in the Activity overload run only once.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!isOnAttach) {
            VpnStatus.addStateListener(this);
            apiResultReceiver = new ApiResultReceiver(new Handler(), new ApiClientService.NoRetryRetryPolicy());
        }
        isOnAttach = true;
    }

    /**
     * Retains the instance across configuration changes, so the spinner fields still hold the old
     * views when onViewCreated runs again; onViewCreated relies on this to keep selections. It
     * also makes the existing default VPN profile the connect-on-boot profile when none is set
     * yet.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // default profile
        if (ProfileManager.getConnectOnBootProfile(getActivity()) == null) {
            VpnProfile profile = ProfileHelper.getExistingVpnProfile(getActivity());
            ProfileManager.setConnectOnBootProfile(getActivity(), profile);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connection_config, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mScrollView = (ScrollView) view.findViewById(R.id.svMainScrollView);

        mUserName = (EditText) view.findViewById(R.id.auth_username);
        mPassword = (EditText) view.findViewById(R.id.auth_password);

        //spinner for OpenVPN servers type selection
        // nothing selected by default
        int mOpenVpnTypeSelectedItemPos = -1;
        // A non-null spinner here can only be the retained view from before recreation, so its
        // current position is read before the field is replaced by the new view.
        if (mOpenVpnType != null) {
            // preserve the selected item when the activity is recreated
            mOpenVpnTypeSelectedItemPos = mOpenVpnType.getSelectedItemPosition();
        }
        mOpenVpnType = (Spinner) view.findViewById(R.id.spinnerOpenVpnType);
        mOpenVpnType.setOnTouchListener(openVpnTypeSpinnerInteractionListener);
        mOpenVpnType.setOnItemSelectedListener(openVpnTypeSpinnerInteractionListener);
        // The adapter is set first so that getCount is available for the range checks below;
        // setOpenVpnTypeAdapter already selects from the stored profile, and the saved or retained
        // position then overrides that choice.
        setOpenVpnTypeAdapter();
        // The Bundle value wins over the retained spinner position; -1 (missing key or nothing
        // selected) leaves the profile-based selection from setOpenVpnTypeAdapter in place.
        if (savedInstanceState != null) {
            // restore the OpenVPN servers type selected item
            int savedOpenVpnTypeSelectedItemPos = savedInstanceState.getInt("openVpnType", -1);
            if (savedOpenVpnTypeSelectedItemPos >= 0 && (savedOpenVpnTypeSelectedItemPos <= mOpenVpnType.getAdapter().getCount()))
                mOpenVpnType.setSelection(savedOpenVpnTypeSelectedItemPos);
        } else if (mOpenVpnTypeSelectedItemPos >= 0 && (mOpenVpnTypeSelectedItemPos <= mOpenVpnType.getAdapter().getCount()))
            mOpenVpnType.setSelection(mOpenVpnTypeSelectedItemPos);

        // nothing selected by default
        int mServerLocationSelectedItemPos = -1;
        // Same preservation as for the type spinner: read the retained server location position
        // before the field points at the new view.
        if (mServerLocation != null) {
            // preserve the selected item when the activity is recreated
            mServerLocationSelectedItemPos = mServerLocation.getSelectedItemPosition();
        }
        //init the spinner for servers location selection
        mServerLocation = (Spinner) view.findViewById(R.id.server_location);
        noAvailableServers = (RelativeLayout) view.findViewById(R.id.noAvailableServers);
        refetchServers = (Button) view.findViewById(R.id.refetchServers);
        // The refetch button starts hidden; refreshLocations gives the same refetch behaviour from
        // the layout.
        refetchServers.setVisibility(View.GONE);

        // nothing selected by default
        int mProtocolPortSelectedItemPos = -1;
        // Same preservation as for the type spinner: read the retained protocol/port position
        // before the field points at the new view.
        if (mProtocolPort != null) {
            // preserve the selected item when the activity is recreated
            mProtocolPortSelectedItemPos = mProtocolPort.getSelectedItemPosition();
        }
        mProtocolPort = (Spinner) view.findViewById(R.id.spinnerProtocolPort);
        refreshLocations = (Button) view.findViewById(R.id.refreshLocations);
        // Must run after the type spinner has a selection, since the port list is loaded for the
        // currently selected OpenVPN type.
        setServerProtocolPortAdapter();
        if (savedInstanceState != null) {
            // restore the selected item
            int savedProtocolPortSelectedItemPos = savedInstanceState.getInt("protocolPort", -1);
            if (savedProtocolPortSelectedItemPos >= 0 && (savedProtocolPortSelectedItemPos <= mProtocolPort.getAdapter().getCount()))
                mProtocolPort.setSelection(savedProtocolPortSelectedItemPos);
        } else if (mProtocolPortSelectedItemPos >= 0 && (mProtocolPortSelectedItemPos <= mProtocolPort.getAdapter().getCount()))
            mProtocolPort.setSelection(mProtocolPortSelectedItemPos);

        //init the checkboxes
        mShowPassword = (CheckBox) view.findViewById(R.id.show_password);
        mSavePassword = (CheckBox) view.findViewById(R.id.save_password);

        //init the Connect button
        mConnect = (Button) view.findViewById(R.id.connect);
        // The initial button label and colour follow the current connection state: connected shows
        // the cancel label, otherwise Connect.
        setBtnConnectState(getString(ProfileHelper.isConnectedToVPN(getActivity()) ? R.string.cancel_connection : R.string.connect), true);

        // Pre-fills the credential fields from the stored profile; the save-password box starts
        // ticked only when a password was actually stored, and show-password starts unticked.
        final VpnProfile profile = ProfileHelper.getExistingVpnProfile(getActivity());
        if (profile != null) {
            // Posted to the Handler rather than set directly, so the values are applied after the
            // current pass, once the EditText state restored by the framework has been applied,
            // and so are not overwritten by it.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mUserName.setText(profile.mUsername, TextView.BufferType.EDITABLE);
                    mPassword.setText(profile.mPassword, TextView.BufferType.EDITABLE);
                    mShowPassword.setChecked(false);
                    mSavePassword.setChecked(!TextUtils.isEmpty(profile.mPassword));
                }
            });
        }

        // Listeners are attached only after all views are found, because they reference the
        // spinners, buttons and checkboxes captured above.
        setListeners();

        //clickable links
        TextView tvClientArea = (TextView) view.findViewById(R.id.tvClientArea);
        tvClientArea.setText(Html.fromHtml(getString(R.string.client_area)));
        tvClientArea.setMovementMethod(LinkMovementMethod.getInstance());

        TextView tvNeedVpn = (TextView) view.findViewById(R.id.tvNeedVpn);
        tvNeedVpn.setText(Html.fromHtml(getString(R.string.need_vpn)));
        tvNeedVpn.setMovementMethod(LinkMovementMethod.getInstance());

        TextView tvContactSupport = (TextView) view.findViewById(R.id.tvContactSupport);
        tvContactSupport.setText(Html.fromHtml(getString(R.string.contact_support)));
        tvContactSupport.setMovementMethod(LinkMovementMethod.getInstance());


        ArrayList<Server> savedServers = CommonUtilities.getSavedServers(getActivity());
        // Uses the cached list only when an automatic sync isn't due and the cache is non-empty;
        // otherwise the list is refetched.
        if (!CommonUtilities.isServersSyncNeeded(getActivity(), ServersSyncTriggerType.AUTOMATIC) && savedServers != null && !savedServers.isEmpty()) {
            //we have the servers from cache
            setServerLocationAdapter();
            // With the cache in use the adapter exists now, so the saved position can be applied
            // at once. The key is read without a default, so a Bundle lacking it yields 0.
            if (savedInstanceState != null) {
                // restore the servers location selected item
                int savedServerLocationSelectedItemPos = savedInstanceState.getInt("serverLocation");
                if (savedServerLocationSelectedItemPos >= 0 && (savedServerLocationSelectedItemPos < mServerLocation.getAdapter().getCount()))
                    mServerLocation.setSelection(savedServerLocationSelectedItemPos);
            } else if (mServerLocationSelectedItemPos >= 0 && (mServerLocationSelectedItemPos < mServerLocation.getAdapter().getCount())) {
                mServerLocation.setSelection(mServerLocationSelectedItemPos);
            }
        } else {
            // The adapter isn't built until the fetch finishes, so the wanted position is written
            // to preferences; the receiver reads it, applies it and clears it after rebuilding the
            // spinner.
            if (savedInstanceState != null) {
                int savedServerLocationSelectedItemPos = savedInstanceState.getInt("serverLocation", -1);
                CommonUtilities.saveServerLocationSelectedItemPosition(getActivity(), savedServerLocationSelectedItemPos);
            } else
                CommonUtilities.saveServerLocationSelectedItemPosition(getActivity(), mServerLocationSelectedItemPos);

            //we need or don't have servers saved, we'll have to reload the servers. Proceed
            getServerList();
        }
    }

    /**
     * Posted to the scroll view so that it runs after the restored view state and layout, which
     * could otherwise leave the page scrolled down.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.scrollTo(0, 0);
            }
        });
    }

    /**
     * When not connected, any stored connection start timestamp is stale, so it is dropped here;
     * updateState writes it again on the next LEVEL_CONNECTED.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!ProfileHelper.isConnectedToVPN(getActivity())) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("ac.vpn.androidapp.start_vpn_ts");
            editor.apply();
        }
    }

    /**
     * Stores only spinner positions, under the same keys onViewCreated reads back; credentials are
     * not put in the Bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // the ID of the selected item
        outState.putInt("openVpnType", mOpenVpnType.getSelectedItemPosition());
        outState.putInt("serverLocation", mServerLocation.getSelectedItemPosition());
        outState.putInt("protocolPort", mProtocolPort.getSelectedItemPosition());
    }

    /**
     * Detaches the callback from the receiver so that a late service reply finds no receiver,
     * drops the reference, and stops listening to VPN state.
     */
    @Override
    public void onDetach() {
        apiResultReceiver.setReceiver(null);
        apiResultReceiver = null;
        VpnStatus.removeStateListener(this);
        isOnAttach = false;
        super.onDetach();
    }

    private void setListeners() {
        // Keeps the page pinned to the top through the layout passes that follow view creation,
        // until the first scroll event.
        mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(scrollViewGlobalLayoutListener);
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Before Jelly Bean only the older method name exists for removing a global layout
                // listener, so the API level picks which one to call.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    mScrollView.getViewTreeObserver().removeGlobalOnLayoutListener(scrollViewGlobalLayoutListener);
                } else {
                    mScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(scrollViewGlobalLayoutListener);
                }
            }
        });

        // A refetch is sent only when a manual sync is allowed by CommonUtilities or the cache is
        // missing or empty; otherwise the click does nothing.
        refetchServers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Server> savedServers = CommonUtilities.getSavedServers(getActivity());
                if (CommonUtilities.isServersSyncNeeded(getActivity(), ServersSyncTriggerType.MANUAL) || savedServers == null || savedServers.isEmpty()) {
                    getServerList();
                }
            }
        });

        // Same condition and behaviour as the refetch button, so both buttons trigger one kind of
        // refresh.
        refreshLocations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Server> savedServers = CommonUtilities.getSavedServers(getActivity());
                if (CommonUtilities.isServersSyncNeeded(getActivity(), ServersSyncTriggerType.MANUAL) || savedServers == null || savedServers.isEmpty()) {
                    getServerList();
                }
            }
        });

        // Switches the password field between visible text and masked password input types; the
        // class and variation flags are combined to form one input type.
        mShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mPassword.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    mPassword.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        // The button is disabled first so that repeated taps can't start a second connect or
        // disconnect; setBtnConnectState enables it again on the later outcomes.
        mConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mConnect.setEnabled(false);
                if (ProfileHelper.isConnectedToVPN(getActivity())) {
                    disconnectVPN();
                } else {
                    // The connecting label with the blue background is set directly here; state
                    // callbacks later replace it with cancel or connect.
                    mConnect.setText(getActivity().getString(R.string.connecting));
                    mConnect.setBackgroundResource(R.color.blue_388FB9);
                    connectToVPN();
                }
            }
        });
    }

    /**
     * Builds the OpenVPN type spinner and selects the type stored in the default profile. Index 0
     * is selected when there is no profile, the profile has no type, or its type is not in the
     * adapter.
     */
    private void setOpenVpnTypeAdapter() {
        OpenVpnTypeSpinnerAdapter adapter = new OpenVpnTypeSpinnerAdapter(getActivity(), CommonUtilities.getTheme(getActivity()));
        mOpenVpnType.setAdapter(adapter);
        // retrieve default profile if any
        boolean proceedToSelectFirstItem = false;
        VpnProfile profile = ProfileHelper.getExistingVpnProfile(getActivity());
        if (profile != null) {
            boolean foundSelectedItem = false;
            for (int i = 0; i < adapter.getCount(); i++) {
                OpenVpnType openVpnType = (OpenVpnType) adapter.getItem(i);
                // Items are compared with equals against the profile's type, so matching relies on
                // OpenVpnType equality, not on spinner position.
                if (profile.openVpnType != null && profile.openVpnType.equals(openVpnType)) {
                    // select this item in the spinner
                    mOpenVpnType.setSelection(i);
                    foundSelectedItem = true;
                    break;
                }
            }
            if (!foundSelectedItem)
                proceedToSelectFirstItem = true;
        } else
            proceedToSelectFirstItem = true;
        if (proceedToSelectFirstItem)
            mOpenVpnType.setSelection(0);
    }

    /**
     * Sends the GET_SERVER_LIST command to ApiClientService with the result receiver attached; the
     * reply arrives asynchronously through the receiver, not as a return value. Retries call this
     * again, each starting a new request.
     */
    private void getServerList() {
        Intent intent = new Intent(getActivity(), ApiClientService.class);
        intent.putExtra("ac.vpn.androidapp.command", ApiClientService.Command.GET_SERVER_LIST);
        intent.putExtra("ac.vpn.androidapp.result_receiver", apiResultReceiver);
        // Start the service. If the service isn't already running, it is instantiated and started.
        getActivity().startService(intent);
    }

    /**
     * Rebuilds the location spinner from the cached servers, keeping the current choice where
     * possible. Selection order: the server selected before the rebuild, then the server whose
     * profile name matches the stored profile's mName, then index 0.
     */
    private void setServerLocationAdapter() {
        // retrieve currently selected item if any
        Server selectedServer = (Server) mServerLocation.getSelectedItem();
        ArrayList<Server> savedServers = CommonUtilities.getSavedServers(getActivity());
        // With no cached servers the spinner is hidden (INVISIBLE keeps its space) and the
        // no-servers panel is shown; the old adapter is left in place.
        if (savedServers == null || savedServers.isEmpty()) {
            mServerLocation.setVisibility(View.INVISIBLE);
            noAvailableServers.setVisibility(View.VISIBLE);
        } else {
            mServerLocation.setVisibility(View.VISIBLE);
            noAvailableServers.setVisibility(View.GONE);
            // The list is sorted before the adapter is built, so spinner positions follow the sort
            // order of Server, not the order the list was cached in.
            Collections.sort(savedServers);
            ServersSpinnerAdapter adapter = new ServersSpinnerAdapter(getActivity(), savedServers, CommonUtilities.getTheme(getActivity()));
            mServerLocation.setAdapter(adapter);
            boolean proceedToUseExistingProfile = false;
            if (selectedServer != null) {
                try {
                    boolean foundSelectedItem = false;
                    for (int i = 0; i < savedServers.size(); i++) {
                        // Servers are matched by toVpnProfileName, the same string connectToVPN
                        // assigns to profile.mName. For example, a previously selected server that
                        // now sits at index 3 after sorting is found there and reselected.
                        if (selectedServer.toVpnProfileName().equals(savedServers.get(i).toVpnProfileName())) {
                            // select this item in the spinner
                            mServerLocation.setSelection(i);
                            foundSelectedItem = true;
                            break;
                        }
                    }
                    if (!foundSelectedItem)
                        proceedToUseExistingProfile = true;
                } catch (Exception e) {
                    // Any exception during the match falls back to the stored-profile lookup
                    // instead of stopping the rebuild.
                    e.printStackTrace();
                    proceedToUseExistingProfile = true;
                }
            } else
                proceedToUseExistingProfile = true;

            if (proceedToUseExistingProfile) {
                // retrieve default profile if any
                VpnProfile profile = ProfileHelper.getExistingVpnProfile(getActivity());
                //if we have a default profile, try to get it's server
                if (profile != null) {
                    boolean foundSelectedItem = false;
                    for (int i = 0; i < savedServers.size(); i++) {
                        // connectToVPN sets mName from toVpnProfileName, so the last-connected
                        // server can be found by that name.
                        if (profile.mName.equals(savedServers.get(i).toVpnProfileName())) {
                            // select this item in the spinner
                            mServerLocation.setSelection(i);
                            foundSelectedItem = true;
                            break;
                        }
                    }
                    if (foundSelectedItem)
                        return;
                }
                // Reached when neither the earlier selection nor the profile's server is in the
                // list.
                mServerLocation.setSelection(0);
            }
        }
    }

    /**
     * Loads the protocol-to-ports map for the selected OpenVPN type and builds the port spinner
     * from it. The stored profile's protocol and port are selected when present, index 0
     * otherwise.
     */
    private void setServerProtocolPortAdapter() {
        LinkedHashMap<String, Integer[]> portList = StaticData.getInstance().loadConfiguration((OpenVpnType) mOpenVpnType.getSelectedItem()).getProtocolPortList(getActivity());
        ProtocolPortSpinnerAdapter adapter = new ProtocolPortSpinnerAdapter(getActivity(), portList, CommonUtilities.getTheme(getActivity()));
        mProtocolPort.setAdapter(adapter);
        // retrieve default profile if any
        boolean proceedToSelectFirstItem = false;
        VpnProfile profile = ProfileHelper.getExistingVpnProfile(getActivity());
        if (profile != null) {
            boolean foundSelectedItem = false;
            // The spinner position is the running count of ports under skipped keys plus the index
            // within the matching key. Example: with map order {udp:[a,b], tcp:[c,d]} and a TCP
            // profile on port d, udp adds 2 to the offset, d is at i=1, so position 3 is selected.
            int foundSelectedItemSkip = 0;
            for (String key : portList.keySet()) {
                // A key is skipped, and its ports counted into the offset, when its protocol
                // ("udp" or not) differs from the profile's mUseUdp flag.
                if (profile.mUseUdp != key.equalsIgnoreCase("udp")) {
                    foundSelectedItemSkip += portList.get(key).length;
                    continue;
                }
                for (int i = 0; i < portList.get(key).length; i++) {
                    Integer portInteger = Integer.valueOf(portList.get(key)[i]);
                    // mServerPort is stored as a String, so it is parsed with Integer.valueOf
                    // before the comparison; a non-numeric value throws NumberFormatException
                    // here.
                    if (portInteger.equals(Integer.valueOf(profile.mServerPort))) {
                        // select this item in the spinner
                        mProtocolPort.setSelection(foundSelectedItemSkip + i);
                        foundSelectedItem = true;
                        break;
                    }
                }
                if (foundSelectedItem) {
                    break;
                }
            }
            if (!foundSelectedItem)
                proceedToSelectFirstItem = true;
        } else
            proceedToSelectFirstItem = true;
        if (proceedToSelectFirstItem)
            mProtocolPort.setSelection(0);
    }


    /**
     * Sets the button's label, colour and enabled state together. The colour is derived from the
     * label: the cancel string gives red, any other text blue.
     */
    private void setBtnConnectState(String text, boolean enabled) {
        // getString needs the fragment attached; a state callback arriving after detach would
        // throw, and the catch swallows that.
        try {
            if (mConnect != null) {
                mConnect.setText(text);
                mConnect.setBackgroundResource(text.equals(getString(R.string.cancel_connection)) ? R.color.red_d14836 : R.color.blue_388FB9);
                mConnect.setEnabled(enabled);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Validates input, obtains or builds the default profile, writes the chosen server, port,
     * protocol and credentials into it, then hands it to startVPN. Each validation failure shows a
     * toast and resets the button to Connect.
     */
    private void connectToVPN() {
        ArrayList<Server> savedServers = CommonUtilities.getSavedServers(getActivity());
        // Without cached servers the location spinner has no Server item, so connecting stops
        // here.
        if (savedServers == null || savedServers.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.no_available_servers), Toast.LENGTH_LONG).show();
            setBtnConnectState(getActivity().getString(R.string.connect), true);
            return;
        }
        // The message names the empty field(s): only username gives "username", only password
        // gives "password", both give "username and password".
        String authErrorMessage = null;
        if (TextUtils.isEmpty(mUserName.getText().toString())) {
            authErrorMessage = getString(R.string.empty_credentials_message, "username");
        }
        if (TextUtils.isEmpty(mPassword.getText().toString())) {
            if (TextUtils.isEmpty(authErrorMessage)) {
                authErrorMessage = getString(R.string.empty_credentials_message, "password");
            } else {
                authErrorMessage = getString(R.string.empty_credentials_message, "username and password");
            }
        }
        if (!TextUtils.isEmpty(authErrorMessage)) {
            Toast.makeText(getActivity(), authErrorMessage, Toast.LENGTH_LONG).show();
            setBtnConnectState(getActivity().getString(R.string.connect), true);
            return;
        }

        final Server selectedServer = (Server) mServerLocation.getSelectedItem();
        // The profile is looked up by the default profile UUID; a missing one is created from the
        // selected type, server and port.
        VpnProfile profile = ProfileManager.get(getActivity(), ProfileHelper.getDefaultProfileUUID(getActivity()));
        final ImplementedEntry selectedProtocolPort = (ImplementedEntry) mProtocolPort.getSelectedItem();
        final OpenVpnType selectedOpenVpnType = (OpenVpnType) mOpenVpnType.getSelectedItem();
        // The protocol argument is "udp" for a udp key and "tcp-client" for anything else.
        if (profile == null)
            profile = createDefaultProfile(getActivity(), selectedOpenVpnType, selectedServer.getHost(), selectedServer.getName(), (Integer) selectedProtocolPort.getValue(), ((String) selectedProtocolPort.getKey()).equalsIgnoreCase("udp") ? "udp" : "tcp-client");

        // createDefaultProfile returns null when no configuration text is available or parsing
        // fails.
        if (profile == null) {
            Toast.makeText(getActivity(), getString(R.string.error_try_again), Toast.LENGTH_LONG).show();
            setBtnConnectState(getActivity().getString(R.string.connect), true);
            return;
        }

        // A profile built for another OpenVPN type is replaced by a fresh one, since its base
        // configuration came from that type's parameters. The per-app allow/disallow lists carry
        // over and the old profile is removed from ProfileManager; if creation fails the old
        // profile is kept.
        if (profile.openVpnType == null || !profile.openVpnType.equals(selectedOpenVpnType)) {
            VpnProfile newProfile = createDefaultProfile(getActivity(), selectedOpenVpnType, selectedServer.getHost(), selectedServer.getName(), (Integer) selectedProtocolPort.getValue(), ((String) selectedProtocolPort.getKey()).equalsIgnoreCase("udp") ? "udp" : "tcp-client");
            if (newProfile != null) {
                newProfile.mAllowedAppsVpn = profile.mAllowedAppsVpn;
                newProfile.mAllowedAppsVpnAreDisallowed = profile.mAllowedAppsVpnAreDisallowed;
                ProfileManager.getInstance(getActivity()).removeProfile(getActivity(), profile);
                profile = newProfile;
            }
        }

        // Everything below overwrites the profile's connection fields with the current UI choices,
        // so the stored profile always mirrors the last connect attempt.
        try {
            profile.mName = selectedServer.toVpnProfileName();
            profile.mServerNameAlias = selectedServer.getName();
            profile.openVpnType = selectedOpenVpnType;
            profile.mServerName = selectedServer.getHost();
            profile.mServerPort = String.valueOf(selectedProtocolPort.getValue());
            profile.mUseUdp = ((String) selectedProtocolPort.getKey()).equalsIgnoreCase("udp");
            profile.mUsername = mUserName.getText().toString();
            // mMssFix is 1155 when the small-packets option is on and 0 otherwise; mAllowLocalLAN
            // follows the unblock-local option.
            profile.mMssFix = CommonUtilities.useSmallPackets(getActivity()) ? 1155 : 0;
            profile.mAllowLocalLAN = CommonUtilities.unblockLocal(getActivity());
            final String inputPass = mPassword.getText().toString();
            // With save-password off, mPassword is cleared and the typed password goes only to
            // mTransientPW, so it is used for this connection but not stored with the profile.
            if (mSavePassword.isChecked()) {
                profile.mPassword = inputPass;
            } else {
                //don't store the password
                profile.mPassword = null;
                profile.mTransientPW = inputPass;
            }
        } catch (Exception e) {
            // On an exception, the toast is shown only if still attached, since there is no
            // context otherwise.
            e.printStackTrace();
            if (getActivity() != null)
                Toast.makeText(getActivity(), "VPN Configuration critical error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        // Reached only after every field was set without an exception.
        startVPN(profile);
    }

    /**
     * Disconnecting is delegated to the DisconnectVPN activity; its result is handled in
     * onActivityResult under the request code.
     */
    private void disconnectVPN() {
        Intent disconnectVPN = new Intent(getActivity(), DisconnectVPN.class);
        startActivityForResult(disconnectVPN, DISCONNECT_VPN_REQUEST_CODE);
    }

    /**
     * The profile is saved before LaunchVPN starts, because the activity receives only the
     * profile's UUID and looks the profile up by it.
     */
    private void startVPN(VpnProfile profile) {
        ProfileManager.getInstance(getActivity()).saveProfile(getActivity(), profile);

        Intent intent = new Intent(getActivity(), LaunchVPN.class);
        intent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);

    }

    /**
     * Builds a VpnProfile from the configuration text for the given type, server address, port and
     * protocol, parsing it with ConfigParser. Registers and saves the profile and its list in
     * ProfileManager, and records its UUID as the default profile. Returns null on missing
     * configuration, I/O or parse errors.
     */
    public static VpnProfile createDefaultProfile(Context context, OpenVpnType openVpnType, String serverAddress, String serverAlias, int forcePort, String forceProto) {
        final ConfigParser cp = new ConfigParser();
        StringReader isr;
        try {
            String defaultVPNParams = StaticData.getInstance().loadConfiguration(openVpnType).getVPNParams(context, serverAddress, forcePort, forceProto);
            if (defaultVPNParams == null)
                return null;

            isr = new StringReader(defaultVPNParams);
            cp.parseConfig(isr);
            VpnProfile vp = cp.convertProfile();
            // A parsed profile may have no name or the parser's "converted Profile" name, so a
            // unique name is chosen, preferring "default_profile".
            vp.mName = getUniqueProfileName(context, vp.mName, "default_profile");
            vp.mServerNameAlias = serverAlias;
            final ProfileManager pm = ProfileManager.getInstance(context);
            // The profile is added, saved and the list saved, so it persists beyond this process.
            pm.addProfile(vp);
            pm.saveProfile(context, vp);
            pm.saveProfileList(context);

            // this is the default profile so save its UUID in preferences for later use
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            // Stores the new profile's UUID under the default profile UUID preference key.
            editor.putString("ac.vpn.androidapp.default.profileUUID", vp.getUUID().toString());
            editor.apply();
            return vp;
        } catch (IOException | ConfigParser.ConfigParseError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns firstName when defaultName is null or the parser's placeholder, otherwise
     * defaultName, unless that name is taken. Example: if "default_profile" exists, the
     * converted_profile string is tried next; if that also exists, converted_profile_i formatted
     * with 2, then 3, and so on until free.
     */
    private static String getUniqueProfileName(Context context, String defaultName, String firstName) {
        ProfileManager pm = ProfileManager.getInstance(context);
        int number = 0;

        if (defaultName == null || "converted Profile".equals(defaultName))
            defaultName = firstName;
        String name = defaultName;

        while (name == null || pm.getProfileByName(name) != null) {
            number++;
            if (number == 1)
                name = context.getString(R.string.converted_profile);
            else
                name = context.getString(R.string.converted_profile_i, number);
        }
        return name;
    }

    /**
     * VpnStatus may call this off the main thread, so all view and preference work is posted to
     * the UI thread.
     */
    @Override
    public void updateState(String state, String logmessage, int localizedResId, final VpnStatus.ConnectionStatus level) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    switch (level) {
                        // The start time is written only when absent, so repeated connected
                        // callbacks keep the first timestamp. It uses elapsedRealtime, which is
                        // time since boot, not wall-clock time.
                        case LEVEL_CONNECTED:
                            // save the VPN connection start timestamp
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            SharedPreferences.Editor editor = prefs.edit();
                            if (!prefs.contains("ac.vpn.androidapp.start_vpn_ts")) {
                                editor.putLong("ac.vpn.androidapp.start_vpn_ts", SystemClock.elapsedRealtime());
                                editor.apply();
                            }
                            setBtnConnectState(getActivity().getString(R.string.cancel_connection), true);
                            break;
                        case LEVEL_CONNECTING_SERVER_REPLIED:
                        case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
                        // Connecting, paused and no-network states still count as an active
                        // session, so the button offers cancel.
                        case LEVEL_VPNPAUSED:
                        case LEVEL_NONETWORK:
                            setBtnConnectState(getActivity().getString(R.string.cancel_connection), true);
                            break;
                        // The timestamp is cleared on disconnect, matching the clearing in
                        // onResume.
                        case LEVEL_NOTCONNECTED:
                            // remove the VPN connection start timestamp
                            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            editor = prefs.edit();
                            editor.remove("ac.vpn.androidapp.start_vpn_ts");
                            editor.apply();
                            setBtnConnectState(getActivity().getString(R.string.connect), true);
                            break;
                        // Shows an auth-failed dialog, then falls through to the default branch
                        // with no break, so the button returns to Connect.
                        case LEVEL_AUTH_FAILED:
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
                                    .setTitle("")
                                    .setMessage(getString(R.string.authentication_failed))
                                    .setCancelable(true)
                                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialogBuilder.show();
                        default:
                            setBtnConnectState(getActivity().getString(R.string.connect), true);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The DisconnectVPN result decides the label: OK means the VPN was stopped (Connect); canceled
     * means it still runs (cancel). Other codes leave the button unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //check the disconnect VPN activity exit
        if (requestCode == DISCONNECT_VPN_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK)
                setBtnConnectState(getActivity().getString(R.string.connect), true);
            else if (resultCode == Activity.RESULT_CANCELED)
                setBtnConnectState(getActivity().getString(R.string.cancel_connection), true);
        }
    }

    @SuppressLint("ParcelCreator")
    private class NoRetryApiResultReceiver extends ApiClientService.RestResultReceiver {

        private Receiver resultReceiver = new Receiver() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                // 0: request started, 100: result received, anything else: failure
                switch (resultCode) {
                    case 0:
                        dialog = ProgressDialog.show(getActivity(), "", getString(R.string.getting_available_servers), true, false);
                        break;
                    case 100:
                        if (resultData != null) {
                            if (!isAdded())
                                return;
                            String json = resultData.getString("ac.vpn.androidapp.request_http_result");
                            JSONArray jsonArray = CommonUtilities.stringToJsonArray(json);
                            CommonUtilities.saveServers(getActivity(), jsonArray);
                            setServerLocationAdapter();
                            int mServerLocationSelectedItemPos = CommonUtilities.getServerLocationSelectedItemPosition(getActivity());
                            if (mServerLocationSelectedItemPos >= 0 && (mServerLocationSelectedItemPos < mServerLocation.getAdapter().getCount()))
                                mServerLocation.setSelection(mServerLocationSelectedItemPos);
                            CommonUtilities.clearServerLocationSelectedItemPosition(getActivity());
                            if (dialog != null && dialog.isShowing())
                                dialog.dismiss();
                        }
                        break;
                    default:
                        if (!isAdded())
                            return;
                        setServerLocationAdapter();
                        int mServerLocationSelectedItemPos = CommonUtilities.getServerLocationSelectedItemPosition(getActivity());
                        if (mServerLocationSelectedItemPos >= 0 && (mServerLocationSelectedItemPos < mServerLocation.getAdapter().getCount()))
                            mServerLocation.setSelection(mServerLocationSelectedItemPos);
                        CommonUtilities.clearServerLocationSelectedItemPosition(getActivity());
                        if (dialog != null && dialog.isShowing())
                            dialog.dismiss();
                }
            }
        };

        public NoRetryApiResultReceiver(Handler handler) {
            super(handler, null);
            setReceiver(resultReceiver);
        }
    }

    /**
     * Result receiver used for server-list requests; it adds retries with exponential backoff on
     * top of the start/success/failure handling. The retry state lives in the instance, so retries
     * of one fetch share the count and delay.
     */
    @SuppressLint("ParcelCreator")
    private class ApiResultReceiver extends ApiClientService.RestResultReceiver {

        /**
         * retryCount counts retries already scheduled for the current fetch; retryDelay is the
         * wait before the next one and grows by the policy's multiplier after each.
         */
        private int retryCount;
        private long retryDelay;
        private ApiClientService.RetryPolicy retryPolicy;

        public ApiResultReceiver(Handler handler) {
            super(handler, null);
            setReceiver(resultReceiver);
            setRetryPolicy(null);
            resetCurrentRetryParams();
        }

        /**
         * Constructor used from onAttach; the policy must be set before resetCurrentRetryParams,
         * which reads it for the initial delay.
         */
        public ApiResultReceiver(Handler handler, ApiClientService.RetryPolicy retryPolicy) {
            super(handler, null);
            setReceiver(resultReceiver);
            setRetryPolicy(retryPolicy);
            resetCurrentRetryParams();
        }

        /**
         * Codes: 0 request started, 100 result received, -100 retry requested, anything else
         * failure.
         */
        private Receiver resultReceiver = new Receiver() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                // -100: retry, 0: request started, 100: result received, anything else: failure
                switch (resultCode) {
                    // Each retry starts a new request and sends 0 again while the dialog from the
                    // earlier attempt may still be showing, so a second dialog is opened only when
                    // none is showing.
                    case 0:
                        if (dialog == null || !dialog.isShowing())
                            dialog = ProgressDialog.show(getActivity(), "", getString(R.string.getting_available_servers), true, false);
                        break;
                    case 100:
                        if (resultData != null) {
                            // A reply can come after the fragment is detached; without this check
                            // getActivity would be null below.
                            if (!isAdded())
                                return;
                            String json = resultData.getString("ac.vpn.androidapp.request_http_result");
                            JSONArray jsonArray = CommonUtilities.stringToJsonArray(json);
                            CommonUtilities.saveServers(getActivity(), jsonArray);
                            setServerLocationAdapter();
                            // Applies the position stored by onViewCreated before the fetch, then
                            // clears it so a later fetch doesn't reuse it.
                            int mServerLocationSelectedItemPos = CommonUtilities.getServerLocationSelectedItemPosition(getActivity());
                            if (mServerLocationSelectedItemPos >= 0 && (mServerLocationSelectedItemPos < mServerLocation.getAdapter().getCount()))
                                mServerLocation.setSelection(mServerLocationSelectedItemPos);
                            CommonUtilities.clearServerLocationSelectedItemPosition(getActivity());
                            if (dialog != null && dialog.isShowing())
                                dialog.dismiss();
                        }
                        break;
                    // With a policy, a retry is scheduled while retryCount stays within max
                    // retries. Example: initial delay 1000 ms, multiplier 2, max 3 gives retries
                    // after 1000, 2000 and 4000 ms; the fourth -100 makes retryCount 4 and falls
                    // to requestFailed.
                    case -100:
                        if (shouldRetry()) {
                            retryCount++;
                            if (retryCount <= getRetryPolicy().getMaxRetries()) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        getServerList();
                                    }
                                }, retryDelay);
                                // The delay grows only after the current retry is posted, so the
                                // first retry waits the initial delay.
                                retryDelay = retryDelay * getRetryPolicy().getRetryBackoffMultiplier();
                                return;
                            }
                        }
                        requestFailed();
                        break;
                    // Any unknown code is treated as a failed request.
                    default:
                        requestFailed();
                }
            }

            // Resets the retry counters so the next fetch starts fresh, then rebuilds the spinner
            // from whatever the cache holds and dismisses the dialog. The rebuild is skipped when
            // detached.
            private void requestFailed() {
                resetCurrentRetryParams();
                if (!isAdded())
                    return;
                setServerLocationAdapter();
                int mServerLocationSelectedItemPos = CommonUtilities.getServerLocationSelectedItemPosition(getActivity());
                if (mServerLocationSelectedItemPos >= 0 && (mServerLocationSelectedItemPos < mServerLocation.getAdapter().getCount()))
                    mServerLocation.setSelection(mServerLocationSelectedItemPos);
                CommonUtilities.clearServerLocationSelectedItemPosition(getActivity());
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }
        };

        private ApiClientService.RetryPolicy getRetryPolicy() {
            return retryPolicy;
        }

        private void setRetryPolicy(ApiClientService.RetryPolicy retryPolicy) {
            this.retryPolicy = retryPolicy;
        }

        /**
         * Retries happen only when a policy is set; with a null policy every -100 ends in
         * requestFailed.
         */
        private boolean shouldRetry() {
            return getRetryPolicy() != null;
        }

        /**
         * Without a policy the delay is 0, and shouldRetry stops it from being used.
         */
        private void resetCurrentRetryParams() {
            retryCount = 0;
            retryDelay = shouldRetry() ? getRetryPolicy().getInitialRetryDelayMillis() : 0L;
        }
    }
}
