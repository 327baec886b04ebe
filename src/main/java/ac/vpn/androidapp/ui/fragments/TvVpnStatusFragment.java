/*
 * Shows live VPN connection details on a TV guided-step screen as six read-only rows: status,
 * location, IP address, duration, upload and download. VpnStatus state and byte-count callbacks
 * feed the status and traffic rows, and they are registered only between onResume and onPause. An
 * invisible chronometer ticks the duration row from a start timestamp kept in default shared
 * preferences. Location and IP come from a reverse-lookup command queued to ApiClientService, and
 * its results arrive through a nested receiver with retry and backoff. Every row change goes
 * through setActionDescription, which re-checks that the fragment is still attached before
 * touching the list.
 */
package ac.vpn.androidapp.ui.fragments;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.themed.ThemedGuidanceStylist;
import ac.vpn.androidapp.themed.ThemedGuidedActionsStylist;
import ac.vpn.androidapp.utils.ApiClientService;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.utils.Connection;
import ac.vpn.androidapp.utils.ProfileHelper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;

import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionsStylist;

import de.blinkt.openvpn.core.OpenVpnService;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.List;

import org.json.JSONObject;

public class TvVpnStatusFragment extends WizardBaseGuidedStepFragment implements VpnStatus.StateListener, VpnStatus.ByteCountListener  {
    /**
     * Row ids that findActionById uses to locate each row when its description changes, so each
     * must stay unique within the action list.
     */
    private static final long ACTION_STATUS_ID = 10;
    private static final long ACTION_LOCATION_ID = 20;
    private static final long ACTION_IP_ADDRESS_ID = 30;
    private static final long ACTION_DURATION_ID = 40;
    private static final long ACTION_UPLOAD_ID = 50;
    private static final long ACTION_DOWNLOAD_ID = 60;

    /**
     * Invisible chronometer whose ticks drive the connection duration row.
     */
    private Chronometer chronoDuration;

    /**
     * Responder receiver for use with the ApiClientService command.
     */
    private ApiResultReceiver apiResultReceiver;

    // =============================================================================================
    // Overrides
    // =============================================================================================
    @Override
    public GuidedActionsStylist onCreateActionsStylist() {
        // Supplies the status-specific layouts for the action list, its button area and each row;
        // onViewCreated later casts this stylist to apply the theme.
        return new ThemedGuidedActionsStylist(R.layout.vpn_status_guided_actions,
                                        R.layout.vpn_status_guided_button_actions,
                                        R.layout.vpn_status_guided_actions_item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The chronometer is added to the root built by the leanback superclass; if that root is
        // not a ViewGroup the chronometer is never attached, and a Chronometer outside the window
        // does not tick.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        chronoDuration = new Chronometer(getContext());
        // Kept VISIBLE but fully transparent, because a Chronometer only ticks while shown; GONE
        // or INVISIBLE would stop the duration updates, while alpha 0 keeps its own text out of
        // sight.
        chronoDuration.setVisibility(View.VISIBLE);
        chronoDuration.setAlpha(0);

        if(rootView instanceof ViewGroup) {
            ((ViewGroup)rootView).addView(chronoDuration);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both stylists read the same theme value from CommonUtilities, and each cast is skipped
        // if a different stylist type is in use.
        if(getGuidanceStylist() instanceof ThemedGuidanceStylist) {
            ((ThemedGuidanceStylist)getGuidanceStylist()).setThemedAppearance(CommonUtilities.getTheme(
                    getContext()));
        }

        if(getGuidedActionsStylist() instanceof ThemedGuidedActionsStylist) {
            ((ThemedGuidedActionsStylist)getGuidedActionsStylist()).setThemedAppearance(CommonUtilities.getTheme(
                    getContext()));
        }

        // Read VPN connect start time
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Reset chronometer value
        if(chronoDuration != null) {
            // The tick listener measures elapsed time against System.currentTimeMillis, so the
            // base here is a wall-clock millisecond timestamp; with no stored start time the count
            // starts at zero from now, and the 0 default is never used because contains is checked
            // first.
            chronoDuration.setBase(prefs.contains("ac.vpn.androidapp.start_vpn_ts") ? prefs.getLong("ac.vpn.androidapp.start_vpn_ts", 0) : System.currentTimeMillis());
            // Starting with the value ignored when not connected keeps the duration row at a dash
            // until a connected state arrives and startChronometer clears the flag.
            chronoDuration.setOnChronometerTickListener(new ChronometerTickListener(!ProfileHelper.isConnectedToVPN(getContext())));
            chronoDuration.start();
        }

        // Enqueue command
        getConnectionInfo(); // We don't need to do it together with onResume()
    }

    @Override
    public void onResume() {
        // Listeners are added here and removed in onPause, so the rows only follow VPN events
        // while the fragment is resumed; this code does not replay events that fire while it is
        // paused.
        super.onResume();

        // Register listeners
        VpnStatus.addStateListener(this);
        VpnStatus.addByteCountListener(this);
    }

    @Override
    public void onPause() {
        // Unregister listeners
        VpnStatus.removeByteCountListener(this);
        // Listeners are removed in reverse order of registration, and before the superclass pause
        // runs.
        VpnStatus.removeStateListener(this);

        super.onPause();
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // All four guidance fields are null, so the guidance panel gets no title, description,
        // breadcrumb or icon.
        return new GuidanceStylist.Guidance(
                null,
                null,
                null,
                null);
    }

    /**
     * Builds the six info-only rows in display order; only the status row gets a real starting
     * value from ProfileHelper, and the others show a dash until the listeners, the chronometer or
     * the lookup result fill them in.
     */
    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // VPN status
        actions.add(new GuidedAction.Builder(getContext())  //NOSONAR!
                .id(ACTION_STATUS_ID)
                .title(getString(R.string.tv_label_status))
                .description(String.format("%1$s", getString(ProfileHelper.isConnectedToVPN(getActivity()) ? R.string.state_connected : R.string.vpn_status_disconnected)))
                .checkSetId(GuidedAction.NO_CHECK_SET)
                .infoOnly(true)
                .build());

        // Location
        actions.add(new GuidedAction.Builder(getContext()) //NOSONAR!
                .id(ACTION_LOCATION_ID)
                .title(getString(R.string.tv_label_location))
                .description("-")
                .checkSetId(GuidedAction.NO_CHECK_SET)
                .infoOnly(true)
                .build());

        // IP
        actions.add(new GuidedAction.Builder(getContext()) //NOSONAR!
                .id(ACTION_IP_ADDRESS_ID)
                .title(getString(R.string.tv_label_ip_address))
                .description("-")
                .checkSetId(GuidedAction.NO_CHECK_SET)
                .infoOnly(true)
                .build());

        // Duration
        actions.add(new GuidedAction.Builder(getContext())  //NOSONAR!
                .id(ACTION_DURATION_ID)
                .title(getString(R.string.tv_label_duration))
                .description("-")
                .checkSetId(GuidedAction.NO_CHECK_SET)
                .infoOnly(true)
                .build());

        // Upload
        actions.add(new GuidedAction.Builder(getContext()) //NOSONAR!
                .id(ACTION_UPLOAD_ID)
                .title(getString(R.string.tv_label_upload))
                .description("-")
                .checkSetId(GuidedAction.NO_CHECK_SET)
                .infoOnly(true)
                .build());

        // Download
        actions.add(new GuidedAction.Builder(getContext()) //NOSONAR!
                .id(ACTION_DOWNLOAD_ID)
                .title(getString(R.string.tv_label_download))
                .description("-")
                .checkSetId(GuidedAction.NO_CHECK_SET)
                .infoOnly(true)
                .build());
    }

    @Override
    public void onAttach(Context context) {
        // The Handler is created on the thread running onAttach, so lookup results are delivered
        // there. With 3 retries, a first delay of 2000 ms and a multiplier of 2, failed lookups
        // are retried after 2000, 4000 and 8000 ms before falling back to the last known location.
        super.onAttach(context);

        // Initiate resulting receiver
        apiResultReceiver = new ApiResultReceiver(
                new Handler(),
                new ApiClientService.RetryPolicy(
                        /* maxRetries */ 3,
                        /* initialRetryDelayMillis */ 2000L,
                        /* retryBackoffMultiplier */ 2));
    }

    @Override
    public void onDestroyView() {
        // Stop runnables
        if(chronoDuration != null) {
            // Stops the ticks once the view is gone; onDetach repeats the stop, which does no
            // harm.
            chronoDuration.stop();
        }

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // The receiver's callback is cleared and the field nulled before the superclass detach,
        // and exceptions are only logged so that super.onDetach always runs.
        try {
            // Detach result receiver
            if(apiResultReceiver != null) {
                apiResultReceiver.setReceiver(null);
                apiResultReceiver = null;
            }

            // Stop runnables
            if(chronoDuration != null) {
                chronoDuration.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDetach();
    }

    // =============================================================================================
    // Class methods
    // =============================================================================================
    /**
     * Resets chronometer timer upon reconnection attempt.
     */
    public void resetChronometer() {
        // Does nothing until onCreateView has created the chronometer.
        if(chronoDuration == null) {
            return;
        }

        // Reset elapsed time
        chronoDuration.setText(CommonUtilities.getDurationString(0));

        // Read VPN connect start time
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Re-reads the stored start timestamp, so elapsed time is measured from the latest stored
        // value, or from now when none is stored.
        chronoDuration.setBase(prefs.contains("ac.vpn.androidapp.start_vpn_ts") ? prefs.getLong("ac.vpn.androidapp.start_vpn_ts", 0) : System.currentTimeMillis());
        // Setting the ignore flag and stopping leaves the row at a dash; on a connected state,
        // updateState calls startChronometer right after this.
        final Chronometer.OnChronometerTickListener tickListener = chronoDuration.getOnChronometerTickListener();
        if(tickListener instanceof ChronometerTickListener) {
            ((ChronometerTickListener)tickListener).setIgnoreChronometerValue(true);
        }
        chronoDuration.stop();
    }

    /**
     * Tick callback that writes the elapsed time into the hidden chronometer and into the duration
     * row, or writes a dash into the row while ignoreChronometerValue is set.
     */
    private class ChronometerTickListener implements Chronometer.OnChronometerTickListener {

        private boolean ignoreChronometerValue;

        public ChronometerTickListener(boolean ignoreChronometerValue) {
            this.ignoreChronometerValue = ignoreChronometerValue;
        }

        public void setIgnoreChronometerValue(boolean ignoreChronometerValue) {
            this.ignoreChronometerValue = ignoreChronometerValue;
        }
        @Override
        public void onChronometerTick(Chronometer chronometer) {
            // Elapsed time is in whole seconds from the wall-clock base; for example, a base 90500
            // ms before now gives 90500 / 1000 = 90, which is passed to getDurationString.
            final String elapsedTime = CommonUtilities.getDurationString((System.currentTimeMillis() - chronometer.getBase()) / 1000L);
            chronometer.setText(elapsedTime);
            setActionDescription(ACTION_DURATION_ID, ignoreChronometerValue ?  "-" : elapsedTime);
        }
    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        // Returns early unless the fragment is attached to an activity that is not finishing.
        if(isAdded() == false || getActivity() == null || getActivity().isFinishing()) {
            return;
        }


        // getResources throws when the fragment has no context, so it is read only when getContext
        // is non-null, and any exception still leaves resources null.
        Resources resources = null;
        try {
            if(getContext() != null) {
                resources = getResources();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String uploadString = null;
        if(resources != null) {
            // The format puts the second argument, the rate, before the first, the total, so the
            // row shows an arrow, the rate, a bar and the total. The per-callback byte difference
            // is halved before it is formatted as a rate.
            uploadString = String.format("↑ %2$s | %1$s",
                    // Total
                    OpenVpnService.humanReadableByteCount(out, false, resources),
                    // Rate
                    OpenVpnService.humanReadableByteCount(diffOut / 2, true, resources));
        }

        // Starting from uploadString means both strings stay null when resources are missing, and
        // setActionDescription then applies its fallback.
        String downloadString = uploadString;
        if(resources != null) {
            downloadString = String.format("↓ %2$s | %1$s",
                    // Total
                    OpenVpnService.humanReadableByteCount(in, false, resources),
                    // Rate
                    OpenVpnService.humanReadableByteCount(diffIn / 2, true, resources));
        }

        // Update throughput overlays
        try {
            // Both rows are posted through setActionDescription, which moves the work to the main
            // looper, so this callback need not run on the UI thread.
            setActionDescription(ACTION_UPLOAD_ID, uploadString);
            setActionDescription(ACTION_DOWNLOAD_ID, downloadString);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The state callback may arrive off the UI thread, so the work is moved to the UI thread and
     * the attachment guard is repeated there, since the fragment can detach before the runnable
     * runs.
     */
    @Override
    public void updateState(final String state, String logmessage, final int localizedResId, final VpnStatus.ConnectionStatus level) {
        // Sanity check!
        if(isAdded() == false || getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // Update UI
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Sanity check!
                if(isAdded() == false || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // The localized message is shown first for every level; connected and
                // not-connected levels then replace it with fixed strings, and any other level
                // keeps it.
                setActionDescription(ACTION_STATUS_ID, getString(localizedResId));
                try {
                    switch (level) {
                        case LEVEL_CONNECTED:
                            // Reset runs before start so the base is re-read from preferences, and
                            // then startChronometer clears the ignore flag and resumes ticking
                            // from that base.
                            setActionDescription(ACTION_STATUS_ID, getString(R.string.vpn_status_connected));

                            // Reset chronometer value
                            resetChronometer();

                            // Start
                            startChronometer();

                            // Start location info request
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Sanity check!
                                    if(isAdded() == false || getActivity() == null || getActivity().isFinishing()) {
                                        return;
                                    }

                                    // The lookup runs 500 ms after the state change and is guarded
                                    // again, because the fragment may be gone by then.
                                    getConnectionInfo(); // We don't need to do it together with onResume()
                                }
                            }, 500L);

                            break;

                        case LEVEL_NOTCONNECTED:
                            // Stopping leaves the duration row at its last value, since the ignore
                            // flag is not set here; a lookup is still queued so that location and
                            // IP follow the disconnect.
                            setActionDescription(ACTION_STATUS_ID, getString(R.string.vpn_status_disconnected));

                            // Stop
                            stopChronometer();

                            // Start location info request
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Sanity check!
                                    if(isAdded() == false || getActivity() == null || getActivity().isFinishing()) {
                                        return;
                                    }

                                    getConnectionInfo(); // We don't need to do it together with onResume()
                                }
                            }, 500L);

                            break;

                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // =============================================================================================
    // Private methods
    // =============================================================================================
    private void getConnectionInfo() {
        // Sanity check!
        if(isAdded() == false || getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // Create parent intent
        Intent resultIntent = new Intent(getActivity(), ApiClientService.class);

        // Start command to retrieve location info
        resultIntent.putExtra("ac.vpn.androidapp.command", ApiClientService.Command.DO_REVERSE_LOOKUP);
        // ApiResultReceiver travels as an intent extra next to the reverse-lookup command, and the
        // intent is queued as work rather than handled here.
        resultIntent.putExtra("ac.vpn.androidapp.result_receiver", apiResultReceiver);

        // Enqueue work
        ApiClientService.enqueueWork(getActivity(), resultIntent);
    }

    private void startChronometer() {
        // Clears the ignore flag so the following ticks write the elapsed time into the duration
        // row, then resumes ticking.
        if(chronoDuration == null) {
            return;
        }

        final Chronometer.OnChronometerTickListener tickListener = chronoDuration.getOnChronometerTickListener();
        if(tickListener instanceof ChronometerTickListener) {
            ((ChronometerTickListener)tickListener).setIgnoreChronometerValue(false);
        }
        chronoDuration.start();
    }

    private void stopChronometer() {
        if(chronoDuration == null) {
            return;
        }

        chronoDuration.stop();
    }

    private void setActionDescription(final long actionId, final String description) {
        // Sanity check!
        if(isAdded() == false || getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // Updates are posted to the main looper with a 50 ms delay, so any thread can call this;
        // the guard runs again inside because the fragment may detach before the post executes.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Sanity check!
                if(isAdded() == false || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // An unknown id leaves the list untouched.
                final GuidedAction action = findActionById(actionId);
                if(action != null) {
                    action.setDescription(CommonUtilities.checkString(description, "-"));   // Falls back to "-"
                    notifyActionChangedOnUiThread(actionId);
                }
            }
        }, 50L);
    }

    private void notifyActionChangedOnUiThread(final long actionId) {
        try {
            // requireActivity throws when the fragment is detached; that exception and any failure
            // inside the runnable are only logged. The row position is looked up at notify time on
            // the UI thread.
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Sanity check!
                        if(isAdded() == false || getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }

                        notifyActionChanged(findActionPositionById(actionId));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void adjustLocationInfoLayout(Connection connection, String content) {
        // Without a Connection, both rows show the given content; every caller here passes a dash.
        setActionDescription(ACTION_LOCATION_ID, connection != null ? connection.getFormattedCountryName() : content);
        setActionDescription(ACTION_IP_ADDRESS_ID, connection != null ? connection.getFormattedIp() : content);
    }

    // =============================================================================================
    // Internal classes
    // =============================================================================================
    /**
     * Receiver for receiving and handling location look-up results.
     *
     * Extends from {@link ApiClientService.RestResultReceiver}.
     */
    private class ApiResultReceiver extends ApiClientService.RestResultReceiver {
        /**
         * Callback that handles the result codes: 100 is success, -100 is a failure that may be
         * retried, 0 is ignored, and any other code is a final failure. It is an instance field
         * initializer, so it is already assigned when the constructors call setReceiver after
         * super returns.
         */
        private ApiClientService.RestResultReceiver.Receiver resultReceiver = new ApiClientService.RestResultReceiver.Receiver() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    // Success
                    case 100:
                        if (resultData != null) {
                            // Sanity check!
                            if(isAdded() == false) {
                                return;
                            }

                            // The raw JSON text is both parsed into a Connection and stored as the
                            // last known location; a null or unparsable result throws and falls
                            // back to the stored one.
                            final String resultStr = resultData.getString("ac.vpn.androidapp.request_http_result");
                            JSONObject jObject = CommonUtilities.stringToJsonObject(resultStr);
                            try {
                                if(jObject == null) {
                                    throw new IllegalStateException();
                                }
                                Connection connection = new Connection(jObject);
                                // Retry counters reset after a successful parse, so a later
                                // failure starts again from the first delay.
                                resetCurrentRetryParams();

                                CommonUtilities.saveLastKnownLocationInfo(getContext(), resultStr);

                                // Turn off progress bar
                                CommonUtilities.setProgressWhileComputingLocationInfoHidden(getContext(), true);

                                // Indicate location info to user
                                adjustLocationInfoLayout(connection, "-");
                            } catch (Exception e) {
                                // Falls back to the previously saved location; if that returns
                                // null, both rows show a dash.
                                adjustLocationInfoLayout(CommonUtilities.getLastKnownLocationInfo(getContext()), "-");
                            }
                        }
                        break;

                    // Error; retry if allowed
                    case -100:
                        // shouldRetry is checked first, so without a policy retryCount is never
                        // incremented. Traced with the policy from onAttach: failures one to three
                        // raise retryCount to 1, 2 and 3 and retry after 2000, 4000 and 8000 ms;
                        // the fourth failure makes it 4, which is above 3, so requestFailed shows
                        // the saved location and resets the counters.
                        if(shouldRetry() && ++retryCount <= getRetryPolicy().getMaxRetries()) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getConnectionInfo(); // We don't need to do it together with onResume()
                                }
                            }, retryDelay);

                            // Adjust retry delay
                            retryDelay *= getRetryPolicy().getRetryBackoffMultiplier();
                        } else {
                            requestFailed();
                        }
                        break;

                    // Code 0 changes neither the rows nor the retry counters.
                    case 0:
                        break;

                    default:
                        requestFailed();
                        break;
                }
            }
        };

        /**
         * Without a retry policy shouldRetry is false, so every -100 result goes straight to
         * requestFailed and retryDelay stays 0.
         */
        public ApiResultReceiver(Handler handler) {
            super(handler, null);
            setReceiver(resultReceiver);

            setRetryPolicy(null);  // No retry
            resetCurrentRetryParams();
        }

        /**
         * The policy must be set before resetCurrentRetryParams so that the first delay is taken
         * from it.
         */
        public ApiResultReceiver(Handler handler, ApiClientService.RetryPolicy retryPolicy) {
            super(handler, null);
            setReceiver(resultReceiver);

            setRetryPolicy(retryPolicy);
            resetCurrentRetryParams();
        }

        /**
         * Retry state for the current lookup: attempts made so far and the delay before the next
         * one, reset on success or on final failure.
         */
        private int retryCount;
        private long retryDelay;
        private ApiClientService.RetryPolicy retryPolicy;

        /**
         * Ends a failed lookup; the guard keeps the fallback from touching the rows once the
         * fragment is detached.
         */
        private void requestFailed() {
            resetCurrentRetryParams();

            // Sanity check!
            if(isAdded() == false) {
                return;
            }

            // Fall back to the last known location
            adjustLocationInfoLayout(CommonUtilities.getLastKnownLocationInfo(getContext()), "-");
        }

        private ApiClientService.RetryPolicy getRetryPolicy() {
            return retryPolicy;
        }

        private void setRetryPolicy(ApiClientService.RetryPolicy retryPolicy) {
            this.retryPolicy = retryPolicy;
        }

        private boolean shouldRetry() {
            return getRetryPolicy() != null;
        }

        /**
         * Sets the count to 0 and the delay to the policy's initial delay (2000 ms for the policy
         * from onAttach), or to 0 without a policy.
         */
        private void resetCurrentRetryParams() {
            retryCount = 0;
            retryDelay = shouldRetry() ? getRetryPolicy().getInitialRetryDelayMillis() :
                    0L; // No retry
        }
    }
}
