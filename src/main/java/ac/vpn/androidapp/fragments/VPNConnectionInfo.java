/*
 * Shows the live state of the VPN tunnel: a status line, upload and download traffic, elapsed
 * connection time, an IP geolocation lookup and expandable third-party license credits. Attaching
 * registers this fragment with VpnStatus for state and byte-count callbacks and builds the result
 * receiver. View creation binds the views, starts the duration timer from a start timestamp kept
 * in default shared preferences and sends the first lookup to ApiClientService. VpnStatus
 * callbacks post their updates to the UI thread. The receiver turns service result codes into
 * progress, result or failure text. Detaching unregisters everything and clears the attach guard.
 */
package ac.vpn.androidapp.fragments;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.utils.ApiClientService;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.utils.Connection;
import ac.vpn.androidapp.utils.ProfileHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.blinkt.openvpn.core.OpenVpnService;
import de.blinkt.openvpn.core.VpnStatus;

import org.json.JSONObject;

public class VPNConnectionInfo extends Fragment implements VpnStatus.StateListener, VpnStatus.ByteCountListener {
    public static final String TAG = "connection_info";
    /**
     * Guards registration so both onAttach overloads running for one attach add the listeners and
     * create the receiver only once; onDetach resets it to allow a later attach to register again.
     */
    private boolean isOnAttach = false;
    private TextView mConnectStatus;
    private TextView mUpStatus;
    private TextView mDownStatus;
    private Chronometer mConnectDuration;
    private TextView connectionInfo;
    /**
     * Passed to ApiClientService with every lookup; its callbacks write into connectionInfo and
     * the progress container, so it is disconnected in onDetach.
     */
    private ApiClientService.RestResultReceiver apiResultReceiver;
    private LinearLayout geolocationProgressContainer;

    private ImageView ivCopyrightOpenVPNExpander;
    private ImageView ivCopyrightOpenSSLExpander;
    private ImageView ivCopyrightOpenVPNAndroidExpander;

    private TextView tvCopyrightOpenVPNDetails;
    private TextView tvCopyrightOpenSSLDetails;
    private TextView tvCopyrightOpenVPNAndroidDetails;

    // Optional callbacks implemented by the host
    public interface InfoCallbacks {
        void onViewLogClicked();
    }

    private InfoCallbacks infoCallbacks;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!isOnAttach){
            try {
                // A host that does not implement InfoCallbacks is allowed; the null left here
                // makes the View Log button do nothing.
                infoCallbacks = (InfoCallbacks) activity;
            } catch (ClassCastException e) {
                e.printStackTrace();
                infoCallbacks = null;
            }

            VpnStatus.addStateListener(this);
            VpnStatus.addByteCountListener(this);

            // Create API result receiver for the geolocation lookup
            apiResultReceiver = new ApiResultReceiver(new Handler(), new ApiClientService.NoRetryRetryPolicy());
        }

        isOnAttach = true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!isOnAttach){
            try {
                infoCallbacks = (InfoCallbacks) context;
            } catch (ClassCastException e) {
                e.printStackTrace();
                infoCallbacks = null;
            }

            VpnStatus.addStateListener(this);
            VpnStatus.addByteCountListener(this);

            // Create API result receiver for the geolocation lookup
            apiResultReceiver = new ApiResultReceiver(new Handler(), new ApiClientService.NoRetryRetryPolicy());
        }

        isOnAttach = true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connection_info, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        geolocationProgressContainer = view.findViewById(R.id.geolocationProgressContainer);
        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        connectionInfo = view.findViewById(R.id.connectionInfo);

        mUpStatus = view.findViewById(R.id.speedUp);
        mDownStatus = view.findViewById(R.id.speedDown);
        mConnectStatus = view.findViewById(R.id.connectionStatus);

        // Ternary condition is used to convert state string to locale. We cannot internationalize
        // dynamic strings - however we are able to convert predefined strings through this.
        mConnectStatus.setText(String.format("VPN Status: %1$s", getString(ProfileHelper.isConnectedToVPN(getActivity()) ? R.string.state_connected : R.string.vpn_status_disconnected)));

        // Traffic lines stay hidden until the first byte-count callback fills them.
        mUpStatus.setVisibility(View.GONE);
        mDownStatus.setVisibility(View.GONE);

        mConnectDuration = view.findViewById(R.id.connectionDuration);
        mConnectDuration.setVisibility(ProfileHelper.isConnectedToVPN(getActivity()) ? View.VISIBLE : View.GONE);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The base is compared with SystemClock.elapsedRealtime() on every tick, so the stored
        // start timestamp must be on that clock. Without it the timer starts at zero now.
        if (settings.contains("ac.vpn.androidapp.start_vpn_ts")){
            mConnectDuration.setBase(settings.getLong("ac.vpn.androidapp.start_vpn_ts", 0));
        }
        else {
            mConnectDuration.setBase(SystemClock.elapsedRealtime());
        }

        mConnectDuration.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Elapsed seconds are (now - base) / 1000; for example a base of 5,000 ms and a
                // clock of 65,000 ms pass 60 to getDurationString.
                chronometer.setText(String.format("Duration: %1$s", CommonUtilities.getDurationString((SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000)));
            }
        });
        mConnectDuration.start();

        // The indeterminate spinner is tinted by multiplying its drawable with a fixed color.
        progressBar.getIndeterminateDrawable().setColorFilter(0xFF388FB9,  android.graphics.PorterDuff.Mode.MULTIPLY);

        // Fetch connection data
        getConnectionInfo();

        Button btnViewLog = view.findViewById(R.id.btnViewLog);
        btnViewLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // infoCallbacks is null when the host does not implement InfoCallbacks, so the
                // click is then ignored.
                if (infoCallbacks != null){
                    infoCallbacks.onViewLogClicked();
                }
            }
        });

        // Main copyright notice
        TextView tvMainCopyright = view.findViewById(R.id.tvMainCopyright);
        tvMainCopyright.setText(Html.fromHtml(getString(R.string.copyright_details)));
        tvMainCopyright.setMovementMethod(LinkMovementMethod.getInstance());

        // <editor-fold desc="Handle third-party open source licenses">
        TextView tvCopyrightPartsLabel = view.findViewById(R.id.tvCopyrightPartsLabel);
        tvCopyrightPartsLabel.setText(Html.fromHtml(getString(R.string.label_copyright_parts)));

        // Handle OpenVPN credits
        TextView tvCopyrightOpenVPN = view.findViewById(R.id.tvCopyrightOpenVPN);
        tvCopyrightOpenVPN.setText(Html.fromHtml(getString(R.string.label_copyright_openvpn)));
        ivCopyrightOpenVPNExpander = view.findViewById(R.id.ivCopyrightOpenVPNExpander);
        tvCopyrightOpenVPNDetails = view.findViewById(R.id.tvCopyrightOpenVPNDetails);
        tvCopyrightOpenVPNDetails.setText(Html.fromHtml(getString(R.string.copyright_details_openvpn)));
        LinearLayout llCopyrightOpenVPNContainer = view.findViewById(R.id.llCopyrightOpenVPNContainer);
        llCopyrightOpenVPNContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is chosen from the visibility before the toggle on the next line. For
                // example, visible details get the closed icon and are then hidden, so the icon
                // matches the new state.
                ivCopyrightOpenVPNExpander.setImageResource(tvCopyrightOpenVPNDetails.getVisibility() == View.VISIBLE? R.drawable.expander_closed: R.drawable.expander_opened);
                tvCopyrightOpenVPNDetails.setVisibility(tvCopyrightOpenVPNDetails.getVisibility() == View.VISIBLE? View.GONE: View.VISIBLE);
            }
        });

        // Handle OpenSSL credits
        TextView tvCopyrightOpenSSL = view.findViewById(R.id.tvCopyrightOpenSSL);
        tvCopyrightOpenSSL.setText(Html.fromHtml(getString(R.string.label_copyright_openssl)));
        ivCopyrightOpenSSLExpander = view.findViewById(R.id.ivCopyrightOpenSSLExpander);
        tvCopyrightOpenSSLDetails = view.findViewById(R.id.tvCopyrightOpenSSLDetails);
        tvCopyrightOpenSSLDetails.setText(Html.fromHtml(getString(R.string.copyright_details_openssl)));
        LinearLayout llCopyrightOpenSSLContainer = view.findViewById(R.id.llCopyrightOpenSSLContainer);
        llCopyrightOpenSSLContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the OpenVPN block: the icon is picked from the current visibility
                // before the details are flipped.
                ivCopyrightOpenSSLExpander.setImageResource(tvCopyrightOpenSSLDetails.getVisibility() == View.VISIBLE? R.drawable.expander_closed: R.drawable.expander_opened);
                tvCopyrightOpenSSLDetails.setVisibility(tvCopyrightOpenSSLDetails.getVisibility() == View.VISIBLE? View.GONE: View.VISIBLE);
            }
        });

        // Handle ics-openvpn credits
        TextView tvCopyrightOpenVPNAndroid = view.findViewById(R.id.tvCopyrightOpenVPNAndroid);
        tvCopyrightOpenVPNAndroid.setText(Html.fromHtml(getString(R.string.label_copyright_openvpn_android)));
        ivCopyrightOpenVPNAndroidExpander = view.findViewById(R.id.ivCopyrightOpenVPNAndroidExpander);
        tvCopyrightOpenVPNAndroidDetails = view.findViewById(R.id.tvCopyrightOpenVPNAndroidDetails);
        tvCopyrightOpenVPNAndroidDetails.setText(Html.fromHtml(getString(R.string.copyright_details_openvpn_android)));
        LinearLayout llCopyrightOpenVPNAndroidContainer = view.findViewById(R.id.llCopyrightOpenVPNAndroidContainer);
        llCopyrightOpenVPNAndroidContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle again: the icon is set first from the old visibility, then the
                // details are shown or hidden.
                ivCopyrightOpenVPNAndroidExpander.setImageResource(tvCopyrightOpenVPNAndroidDetails.getVisibility() == View.VISIBLE? R.drawable.expander_closed: R.drawable.expander_opened);
                tvCopyrightOpenVPNAndroidDetails.setVisibility(tvCopyrightOpenVPNAndroidDetails.getVisibility() == View.VISIBLE? View.GONE: View.VISIBLE);
            }
        });
        // </editor-fold>
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clear the stored VPN start timestamp if disconnected
        if (!ProfileHelper.isConnectedToVPN(getActivity())){
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editorSharedPreferences = settings.edit();
            editorSharedPreferences.remove("ac.vpn.androidapp.start_vpn_ts");
            editorSharedPreferences.apply();
        }
    }

    @Override
    public void onDetach() {
        try{
            // Clearing the receiver's callback keeps a lookup that is still running from touching
            // this fragment's views after detach.
            apiResultReceiver.setReceiver(null);
            apiResultReceiver = null;

            VpnStatus.removeStateListener(this);
            VpnStatus.removeByteCountListener(this);

            if (mConnectDuration != null){
                // The timer is stopped because its tick listener keeps writing into the view.
                mConnectDuration.stop();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Reset after cleanup so a later attach registers the listeners and builds a fresh
        // receiver again.
        isOnAttach = false;
        super.onDetach();
    }

    /**
     * The spinner and the result text are shown one at a time. The isAdded check skips the change
     * when a late service callback arrives after the fragment left its host.
     */
    private void showGeolocationProgress(boolean show) {
        if (isAdded()) {
            geolocationProgressContainer.setVisibility(show ? View.VISIBLE : View.GONE);
            connectionInfo.setVisibility(!show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Each call starts the service with a reverse-lookup command and the current receiver.
     * Progress and results return through ApiResultReceiver, and retries call this method again.
     */
    private void getConnectionInfo() {
        // Use API client service to fetch the current connection info
        Intent apiServiceIntent = new Intent(getActivity(), ApiClientService.class);
        apiServiceIntent.putExtra("ac.vpn.androidapp.command", ApiClientService.Command.DO_REVERSE_LOOKUP);
        apiServiceIntent.putExtra("ac.vpn.androidapp.result_receiver", apiResultReceiver);
        getActivity().startService(apiServiceIntent);
    }

    // region VPN Status & Statistics Callbacks
    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        // Halve the per-interval counts before display
        diffIn /= 2;
        // For example, diffIn of 4096 becomes 2048 before it is formatted.
        diffOut /= 2;

        // The positional format puts the second argument, the converted interval count, before the
        // converted running total.
        @SuppressLint("DefaultLocale") final String downstream = String.format("\u2193 %2$s | %1$s",
                OpenVpnService.humanReadableByteCount(in, false, getResources()),
                OpenVpnService.humanReadableByteCount(diffIn, true, getResources()));
        @SuppressLint("DefaultLocale") final String upstream = String.format("\u2191 %2$s | %1$s",
                OpenVpnService.humanReadableByteCount(out, false, getResources()),
                OpenVpnService.humanReadableByteCount(diffOut, true, getResources()));

        // Byte counts can arrive before the view exists or after the fragment is removed, and then
        // the update is dropped.
        if (mUpStatus == null || mDownStatus == null || getActivity() == null || !isAdded())
            return;

        // VpnStatus may call this from a background thread, and views may only be touched on the
        // UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mUpStatus.setText(upstream);
                mDownStatus.setText(downstream);

                // Both formatted strings contain a literal arrow and are never empty, so these
                // lines always make the traffic views visible.
                mUpStatus.setVisibility(TextUtils.isEmpty(upstream)? View.GONE: View.VISIBLE);
                mDownStatus.setVisibility(TextUtils.isEmpty(downstream)? View.GONE: View.VISIBLE);
            }
        });
    }

    @Override
    public void updateState(String state, String msg, final int localizedResId, final VpnStatus.ConnectionStatus level) {
        // Checked again inside the Runnable, because the fragment can be removed between posting
        // and running.
        if (!isAdded()){
            return;
        }

        // Running on Main Thread
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()){
                    return;
                }

                if (mConnectStatus != null) {
                    // localizedResId comes with the callback, so every state, not only the two
                    // handled below, updates the status text.
                    mConnectStatus.setText(String.format("VPN Status: %1$s", getString(localizedResId)));
                }

                try {
                    // Only connected and not-connected change the timer and traffic views; other
                    // levels update only the text. A null level throws here and the catch leaves
                    // just the status text changed.
                    switch (level) {
                        case LEVEL_CONNECTED:
                            if (mConnectDuration != null) {
                                // update timer
                                mConnectDuration.setVisibility(View.VISIBLE);
                                // When no start timestamp is stored, the current clock is the base
                                // and the timer reads zero.
                                mConnectDuration.setBase(PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong("ac.vpn.androidapp.start_vpn_ts", SystemClock.elapsedRealtime()));
                                mConnectDuration.start();
                            }

                            // Refresh connection info after connecting
                            getConnectionInfo();
                            break;
                        case LEVEL_NOTCONNECTED:
                            if (mConnectDuration != null) {
                                // Stop timer
                                mConnectDuration.stop();
                                mConnectDuration.setVisibility(View.GONE);
                            }

                            // Hide upload and download status because we're disconnected from VPN
                            if (mUpStatus != null) {
                                mUpStatus.setVisibility(View.GONE);
                            }
                            if (mDownStatus != null) {
                                mDownStatus.setVisibility(View.GONE);
                            }

                            // Update text
                            if (mConnectStatus != null) {
                                // The text set from localizedResId above is replaced with the
                                // fixed disconnected string.
                                mConnectStatus.setText(String.format("VPN Status: %1$s", getString(R.string.vpn_status_disconnected)));
                            }
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    // endregion

    // region Private Classes
    @SuppressLint("ParcelCreator")
    private class ApiResultReceiver extends ApiClientService.RestResultReceiver {
        /**
         * This field initializer runs after the superclass constructor and before the constructor
         * body, so setReceiver in either constructor receives a non-null callback.
         */
        private Receiver resultReceiver = new Receiver() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                switch (resultCode){
                    case -100: // retry requested
                        // The retry count is incremented before the comparison. With a maximum of
                        // 2, the first and second retry requests are retried and the third fails.
                        // Each retry is posted after retryDelay, and the delay is then multiplied
                        // by the backoff, so an initial 1000 ms with a multiplier of 2 waits 1000,
                        // then 2000 ms.
                        if (shouldRetry() && (++retryCount <= getRetryPolicy().getMaxRetries())) {
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getConnectionInfo();
                                }
                            }, retryDelay);

                            retryDelay *= getRetryPolicy().getRetryBackoffMultiplier();
                        }
                        else {
                            // This is also reached when no policy is set, because shouldRetry is
                            // then false.
                            requestFailed();
                        }
                        break;
                    case 100: // finished
                        // A finished code with no data changes nothing, so the spinner shown for
                        // code 0 stays visible.
                        if (resultData != null) {
                            if (!isAdded()){
                                return;
                            }

                            JSONObject result = CommonUtilities.stringToJsonObject(resultData.getString("ac.vpn.androidapp.request_http_result"));
                            try {
                                // Connection parsing or HTML building may throw, for example on a
                                // null JSON object. The catch shows the not-available text, and
                                // finally swaps the spinner for the text either way.
                                Connection connection = new Connection(result);
                                connectionInfo.setText(Html.fromHtml(connection.toTruncatedHtmlString()));
                            } catch (Exception e) {
                                connectionInfo.setText(getString(R.string.ip_location_not_available));
                            } finally {
                                showGeolocationProgress(false);
                            }
                        }
                        break;
                    case 0: // running
                        showGeolocationProgress(true);
                        break;
                    // Any other code, including an unknown one, counts as a failure and resets the
                    // retry state.
                    default:
                        requestFailed();
                        break;
                }
            }
        };

        /**
         * With a null policy, shouldRetry is false, the delay starts at 0 and every retry request
         * fails at once.
         */
        public ApiResultReceiver(Handler handler){
            super(handler, null);
            setReceiver(resultReceiver);
            setRetryPolicy(null);
            resetCurrentRetryParams();
        }

        /**
         * Used from onAttach with ApiClientService.NoRetryRetryPolicy. That policy is non-null, so
         * how many retries happen depends on its getMaxRetries value.
         */
        public ApiResultReceiver(Handler handler, ApiClientService.RetryPolicy policy){
            super(handler, null);
            setReceiver(resultReceiver);
            setRetryPolicy(policy);
            resetCurrentRetryParams();
        }

        private ApiClientService.RetryPolicy getRetryPolicy() {
            return retryPolicy;
        }

        private void setRetryPolicy(ApiClientService.RetryPolicy retryPolicy) {
            this.retryPolicy = retryPolicy;
        }

        private boolean shouldRetry(){
            return (getRetryPolicy() != null);
        }

        private int retryCount;
        private long retryDelay;
        private ApiClientService.RetryPolicy retryPolicy;

        /**
         * Called at construction and on every failure, so the next lookup after a failure starts
         * again from the policy's initial delay with no retries counted.
         */
        private void resetCurrentRetryParams(){
            retryCount = 0;
            retryDelay = shouldRetry() ? getRetryPolicy().getInitialRetryDelayMillis() : 0;
        }

        private void requestFailed(){
            resetCurrentRetryParams();

            // The retry state is reset even after detach, and only the view updates are skipped.
            if (!isAdded()){
                return;
            }
            connectionInfo.setText(getString(R.string.ip_location_not_available));
            showGeolocationProgress(false);
        }

    }

    @SuppressLint("ParcelCreator")
    private class NoRetryApiResultReceiver extends ApiClientService.RestResultReceiver {
        private Receiver resultReceiver = new Receiver() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                switch (resultCode){
                    case 100: // finished
                        if (resultData != null) {
                            if (!isAdded()){
                                return;
                            }

                            JSONObject result = CommonUtilities.stringToJsonObject(resultData.getString("ac.vpn.androidapp.request_http_result"));
                            try {
                                Connection connection = new Connection(result);
                                connectionInfo.setText(Html.fromHtml(connection.toTruncatedHtmlString()));
                            } catch (Exception e) {
                                connectionInfo.setText(getString(R.string.ip_location_not_available));
                            } finally {
                                showGeolocationProgress(false);
                            }
                        }
                        break;
                    case 0: // running
                        showGeolocationProgress(true);
                        break;
                    default:
                        if (!isAdded()){
                            return;
                        }
                        connectionInfo.setText(getString(R.string.ip_location_not_available));
                        showGeolocationProgress(false);
                        break;
                }
            }
        };

        /**
         * No retry policy or counters exist here, so only the callback is installed.
         */
        public NoRetryApiResultReceiver(Handler handler){
            super(handler, null);
            setReceiver(resultReceiver);
        }
    }
    // endregion
}
