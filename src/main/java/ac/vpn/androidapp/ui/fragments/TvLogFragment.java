/*
 * Shows the VPN connection log as a filterable list, together with live upload and download
 * figures, the connection state, and buttons for verbosity, timestamp style, clearing, sending and
 * disconnecting. Log items arrive from VpnStatus in the inner adapter's newLog, are queued to a
 * Handler and applied in handleMessage, which edits the entry vectors and tells the list's
 * observers to redraw. State and byte-count callbacks are registered in onResume and removed in
 * onPause, and each one posts its view updates with runOnUiThread. The chosen verbosity and
 * timestamp style are saved to the activity's preferences in onStop and read back in
 * onViewCreated. The adapter must exist before the button setup runs, because the buttons read its
 * level and format to decide which one is highlighted.
 */
package ac.vpn.androidapp.ui.fragments;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.fragments.ThemedAppearanceSetter;
import ac.vpn.androidapp.ui.activities.TvDisconnectVPN;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.utils.FontUtils;
import ac.vpn.androidapp.utils.ProfileHelper;
import ac.vpn.androidapp.views.ThemedTextView;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import de.blinkt.openvpn.core.OpenVpnService;
import de.blinkt.openvpn.core.VpnStatus;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.Vector;

/**
 * TvLogFragment component shows the log of the connection, the download and upload speed and the connection status.
 * In addition, the user can choose whether to send the log and disconnect from VPN or not.
 */
public class TvLogFragment extends ListFragment implements VpnStatus.StateListener, VpnStatus.ByteCountListener, ThemedAppearanceSetter {
    // Request codes
    private final static int START_VPN_CONFIG = 0;
    // Shared preferences keys
    private static final String LOGTIMEFORMAT = "logtimeformat";
    /**
     * Preference keys are read in onViewCreated and written in onStop, and both use the activity's
     * private preferences.
     */
    private static final String VERBOSITYLEVEL = "verbositylevel";
    // Statics
    public static final String FRAGMENT_TAG = UUID.nameUUIDFromBytes(TvLogFragment.class.getName().getBytes()).toString();

    // Components
    private LogWindowListAdapter ladapter;

    // vpn status text view
    private ThemedTextView mSpeedView;
    /**
     * The label views only receive a theme, while the m-prefixed views get their text from
     * updateByteCount and updateState.
     */
    private ThemedTextView tvSpeedUpLabel, mUpStatus, tvSpeedDownLabel, mDownStatus, tvConnectStatusLabel, mConnectStatus;

    // button to disconnect the vpn
    private Button btnDisconnectVPN;

    // themed textviews labels
    private ThemedTextView tvLogVerbosityLevelLabel;
    private ThemedTextView tvTimestampsLabel;
    private ThemedTextView tvActionsLabel;


    /**
     * Method called after the inflater class creates the layout of the `TvLogFragment` fragment.
     *
     * @param inflater
     *         The LayoutInflater object that can be used to inflate
     *         any views in the fragment,
     * @param container
     *         If non-null, this is the parent view that the fragment's
     *         UI should be attached to.  The fragment should not add the view itself,
     *         but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState
     *         If non-null, this fragment is being re-constructed
     *
     * @return The inflated layout (View)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.tv_fragment_log, container, false);
    }

    /**
     * Method called after the onCreateView method.
     * This method initialises the `TvLogFragment` fragment components.
     *
     * @param view
     *         The View returned by {@link #onCreateView(LayoutInflater,
     *         ViewGroup, Bundle)}.
     * @param savedInstanceState
     *         If non-null, this fragment is being re-constructed
     *         from a previous saved state as given here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Add list adapter to fragment.
        // Restore log time format and log verbosity level from shared preferences:
        ladapter = new LogWindowListAdapter(getActivity(), CommonUtilities.getTheme(getActivity()));
        // The adapter is built and configured before the setup calls below, because they read
        // getLogLevel and getTimeFormat to choose which button starts highlighted. With no saved
        // value the format is 0 (no timestamps), and setTimeFormat then returns early because the
        // adapter already starts at 0.
        ladapter.setTimeFormat(getActivity().getPreferences(Context.MODE_PRIVATE).getInt(LOGTIMEFORMAT, LogWindowListAdapter.TIME_FORMAT_NONE));
        // Without a saved value the level is the adapter's own 3.
        int verbositylevel = getActivity().getPreferences(Context.MODE_PRIVATE).getInt(VERBOSITYLEVEL, 3);
        // The adapter starts at level 3, so any restored value other than 3 queues
        // MESSAGE_NEWLOGLEVEL and refilters the list on the handler's thread.
        ladapter.setLogLevel(verbositylevel);
        // ListView registers its own DataSetObserver with the adapter here, and that observer is
        // what handleMessage later notifies.
        setListAdapter(ladapter);

        // log verbosity level options
        setupLogVerbosity(view);

        // log timestamp format options
        setupLogTimestampFormat(view);

        // log clear, disconnect, and send buttons options
        setupLogActions(view);

        // vpn status text view
        mSpeedView = (ThemedTextView) view.findViewById(R.id.speed);
        // Stays hidden until the first updateState call sets its text and makes it visible.
        mSpeedView.setVisibility(View.GONE);

        // upload speed text view
        tvSpeedUpLabel = (ThemedTextView) view.findViewById(R.id.tvSpeedUpLabel);
        // mUpStatus and mDownStatus are filled by updateByteCount, and they stay empty until the
        // first byte count arrives.
        mUpStatus = (ThemedTextView) view.findViewById(R.id.speedUp);

        // download speed text view
        tvSpeedDownLabel = (ThemedTextView) view.findViewById(R.id.tvSpeedDownLabel);
        mDownStatus = (ThemedTextView) view.findViewById(R.id.speedDown);

        // connect status text view
        tvConnectStatusLabel = (ThemedTextView) view.findViewById(R.id.tvSpeedStatusLabel);
        // mConnectStatus shows only the state's resource text, while mSpeedView also shows the log
        // message.
        mConnectStatus = (ThemedTextView) view.findViewById(R.id.speedStatus);

        // Runs after every view field is looked up, because setThemedAppearance skips any field
        // that is still null.
        setThemedAppearance(CommonUtilities.getTheme(getActivity()));
    }

    /**
     * Method to setup the log verbosity view.
     *
     * @param view
     *         The log verbosity view
     */
    private void setupLogVerbosity(View view) {
        // On a null view the label field stays null and no listeners are set, and
        // setThemedAppearance tolerates that.
        if (view == null) return;
        tvLogVerbosityLevelLabel = (ThemedTextView) view.findViewById(R.id.tvLogVerbosityLevelLabel);

        // level 1
        Button btnVerbosityLevel1 = (Button) view.findViewById(R.id.btnVerbosityLevel1);
        // Each button gets its own listener instance that holds the level it applies, so one
        // listener class serves all four buttons.
        btnVerbosityLevel1.setOnClickListener(new LogLevelClickListener(1));
        // Orange marks the button whose level equals the adapter's current level, and all the
        // others are blue.
        setBtnThemeLayout(btnVerbosityLevel1, ladapter != null && ladapter.getLogLevel() == 1);

        // level 2
        Button btnVerbosityLevel2 = (Button) view.findViewById(R.id.btnVerbosityLevel2);
        btnVerbosityLevel2.setOnClickListener(new LogLevelClickListener(2));
        setBtnThemeLayout(btnVerbosityLevel2, ladapter != null && ladapter.getLogLevel() == 2);

        // level 3
        Button btnVerbosityLevel3 = (Button) view.findViewById(R.id.btnVerbosityLevel3);
        btnVerbosityLevel3.setOnClickListener(new LogLevelClickListener(3));
        setBtnThemeLayout(btnVerbosityLevel3, ladapter != null && ladapter.getLogLevel() == 3);

        // level 4
        Button btnVerbosityLevel4 = (Button) view.findViewById(R.id.btnVerbosityLevel4);
        btnVerbosityLevel4.setOnClickListener(new LogLevelClickListener(4));
        setBtnThemeLayout(btnVerbosityLevel4, ladapter != null && ladapter.getLogLevel() == 4);

    }

    /**
     * Method to setup the log timestamp format view.
     *
     * @param view
     *         The log timestamp format view
     */
    private void setupLogTimestampFormat(View view) {
        // Same pattern as setupLogVerbosity, except that the indices 0, 1 and 2 match
        // TIME_FORMAT_NONE, TIME_FORMAT_SHORT and TIME_FORMAT_ISO.
        if (view == null) return;
        tvTimestampsLabel = (ThemedTextView) view.findViewById(R.id.tvTimestampsLabel);

        Button btnRadioNone = view.findViewById(R.id.btnRadioNone);
        btnRadioNone.setOnClickListener(new TimeFormatClickListener(LogWindowListAdapter.TIME_FORMAT_NONE));
        setBtnThemeLayout(btnRadioNone, ladapter != null && ladapter.getTimeFormat() == LogWindowListAdapter.TIME_FORMAT_NONE);

        Button btnRadioShort = view.findViewById(R.id.btnRadioShort);
        btnRadioShort.setOnClickListener(new TimeFormatClickListener(LogWindowListAdapter.TIME_FORMAT_SHORT));
        // Only one of the three comparisons can be true, so exactly one timestamp button starts
        // orange when the stored format is 0 to 2.
        setBtnThemeLayout(btnRadioShort, ladapter != null && ladapter.getTimeFormat() == LogWindowListAdapter.TIME_FORMAT_SHORT);

        Button btnRadioISO = view.findViewById(R.id.btnRadioISO);
        btnRadioISO.setOnClickListener(new TimeFormatClickListener(LogWindowListAdapter.TIME_FORMAT_ISO));
        setBtnThemeLayout(btnRadioISO, ladapter != null && ladapter.getTimeFormat() == LogWindowListAdapter.TIME_FORMAT_ISO);

    }

    /**
     * Method to setup the log actions view.
     *
     * @param view
     *         The log actions view
     */
    private void setupLogActions(View view) {
        if (view == null) return;
        tvActionsLabel = (ThemedTextView) view.findViewById(R.id.tvActionsLabel);

        // Clearing goes through the adapter so that the global VpnStatus buffer is also emptied,
        // not just this list.
        Button btnClearLog = view.findViewById(R.id.btnClearLog);
        btnClearLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ladapter != null) {
                    ladapter.clearLog();
                }
            }
        });
        // Action buttons are never in a selected state, so they always get the blue tint.
        setBtnThemeLayout(btnClearLog, false);
        
        btnDisconnectVPN = view.findViewById(R.id.btnDisconnect);
        btnDisconnectVPN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // open the disconnect screen
                Intent intent = new Intent(getActivity(), TvDisconnectVPN.class);
                // Request code 100 must match the check in onActivityResult, because only that
                // code hides the disconnect button afterwards.
                startActivityForResult(intent, 100);
            }
        });
        setBtnThemeLayout(btnDisconnectVPN, false);
        try {
            // Visibility is decided once, when the view is created, and any exception from
            // ProfileHelper hides the button instead of failing the setup.
            btnDisconnectVPN.setVisibility(ProfileHelper.isConnectedToVPN(getActivity()) ? View.VISIBLE : View.GONE);
        } catch (Exception ex) {
            btnDisconnectVPN.setVisibility(View.GONE);
        }

        Button btnSendLog = view.findViewById(R.id.btnSendLog);
        btnSendLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ladapter != null) {
                    // Sends every stored entry, whatever the current filter, with ISO timestamps
                    // (see getLogStr).
                    ladapter.shareLog();
                }
            }
        });
        setBtnThemeLayout(btnSendLog, false);
    }

    /**
     * Method is called when the `TvLogFragment` fragment is created.
     * This method initialises the fragment ListView and makes its entries long-clickable to copy the log entry
     *
     * @param savedInstanceState
     *         If the fragment is being re-created from
     *         a previous saved state, this is the state.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set in onActivityCreated because getListView needs the fragment's content view, which
        // exists only after onCreateView.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                // Copy the log entry to the user clipboard
                ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // The cast requires the row view that getView returns to be a TextView itself; any
                // other row root would throw ClassCastException here.
                ClipData cd = ClipData.newPlainText("Log Entry", ((TextView) view).getText());
                cm.setPrimaryClip(cd);

                Toast.makeText(getActivity(), R.string.copied_entry, Toast.LENGTH_SHORT).show();

                // Returning true consumes the long press, so no ordinary item click follows it.
                return true;
            }
        });
    }

    /**
     * Method is called when the `TvLogFragment` fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume and removed on every pause, so the status views stop updating
        // while the fragment is not in the foreground.
        VpnStatus.addStateListener(this);
        VpnStatus.addByteCountListener(this);

        Intent intent = new Intent(getActivity(), OpenVpnService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
    }

    /**
     * Method is called when the `TvLogFragment` fragment pauses.
     */
    @Override
    public void onPause() {
        // Listeners are removed before super.onPause so that no callback reaches a fragment that
        // is already pausing.
        VpnStatus.removeStateListener(this);
        VpnStatus.removeByteCountListener(this);
        super.onPause();
    }

    /**
     * Method is called when the `TvLogFragment` fragment stops.
     */
    @Override
    public void onStop() {
        // Store user's settings in shared preferences
        getActivity().getPreferences(Context.MODE_PRIVATE)
                .edit()
                .putInt(LOGTIMEFORMAT, ladapter.mTimeFormat)
                .putInt(VERBOSITYLEVEL, ladapter.mLogLevel).apply();
        // The values saved above come straight from the adapter's fields, so whatever was last
        // clicked is restored the next time onViewCreated runs.
        super.onStop();
    }

    /**
     * Method is called when the `TvLogFragment` fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        // Removes the adapter that its constructor registered with VpnStatus; without this,
        // VpnStatus would keep delivering log items to it after the fragment is gone.
        VpnStatus.removeLogListener(ladapter);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from the disconnect screen hides the button; a cancel or any other result
        // leaves it as it was.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // vpn is disconnected, hide button
            if (btnDisconnectVPN != null) {
                btnDisconnectVPN.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Overriding the updateState in the StateListener class
     * to update the UI according to the Vpn status.
     */
    @Override
    public void updateState(final String state, final String logmessage, final int resid, final VpnStatus.ConnectionStatus connectionStatus) {
        // Check if the fragment is added to an activity
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) return;
        // The callback may come from a non-UI thread, so the view work is posted to the UI thread,
        // and the attach checks are repeated inside because the fragment can detach before the
        // Runnable runs.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Check if the fragment is added to an activity
                    if (!isAdded() || getActivity() == null || getActivity().isFinishing()) return;

                    // Builds the prefix from the state's string resource, so a resource reading
                    // "Connected" yields "Connected:" followed by the log message.
                    String vstatus = getString(resid) + ":";
                    // BYTECOUNT and NOPROCESS drop the prefix entirely, so only logmessage is
                    // shown for them.
                    if (state.equals("BYTECOUNT") || state.equals("NOPROCESS")) {
                        vstatus = "";
                    }

                    // For an unrecognised state the raw state name is appended, so a state "FOO"
                    // shows as the unknown-state text, a colon, "FOO", then the message.
                    if (resid == R.string.unknown_state) {
                        vstatus += state;
                    }
                    if (mSpeedView != null) {
                        mSpeedView.setText(vstatus + logmessage);
                        // This is what first reveals the view that onViewCreated hid.
                        mSpeedView.setVisibility(View.VISIBLE);
                    }
                    if (mConnectStatus != null) {
                        mConnectStatus.setText(getString(resid));
                    }

                    try {
                        // Refreshes the host activity's options menu for the new state, and any
                        // exception is only printed so the status update itself still completes.
                        getActivity().invalidateOptionsMenu();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Overriding the updateByteCount in the ByteCountListener class
     * to update the UI according to the downloaded/uploaded speed.
     */
    @Override
    public void updateByteCount(final long in, final long out, final long diffIn, final long diffOut) {
        // Check if the fragment is added to an activity
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) return;
        String up = null;
        String down = null;
        Resources res = null;
        try {
            // getResources throws when the fragment is not attached to a context; res then stays
            // null, and both strings stay null and reach the views as null.
            res = getResources();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (res != null) {
            // Argument 2 (the per-interval amount) is printed before argument 1 (the running
            // total), with the interval difference halved first; for example diffIn 2048 is
            // formatted as 1024 with the rate flag set.
            down = String.format("%2$s %1$s",
                    OpenVpnService.humanReadableByteCount(in, false, res),
                    OpenVpnService.humanReadableByteCount(diffIn / 2L, true, res));
            up = String.format("%2$s %1$s",
                    OpenVpnService.humanReadableByteCount(out, false, res),
                    OpenVpnService.humanReadableByteCount(diffOut / 2L, true, res));
        }
        // Check if the fragment is added to an activity
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) return;
        // up and down are reassigned above, so they are not effectively final and must be copied
        // before the anonymous Runnable can capture them.
        final String finalUp = up;
        final String finalDown = down;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Check if the fragment is added to an activity
                if (!isAdded() || getActivity() == null || getActivity().isFinishing()) return;
                // Null checks cover a callback that arrives before onViewCreated has looked the
                // views up.
                if (mUpStatus != null) {
                    mUpStatus.setText(finalUp);
                }
                if (mDownStatus != null) {
                    mDownStatus.setText(finalDown);
                }
            }
        });
    }

    /**
     * Click listener for the log level buttons.
     * After clicking on a button:
     * - log level is changed in adapter (by setting verbosity level).
     * - log view is automatically changed as well.
     */
    private class LogLevelClickListener implements View.OnClickListener {
        /**
         * The level applied on click, fixed when the listener is created.
         */
        private int logLevel;

        /**
         * Constructor that initialises the logLevel using the given level.
         *
         * @param level
         *         Log verbosity level (1-4)
         */
        public LogLevelClickListener(int level) {
            this.logLevel = level;
        }

        @Override
        public void onClick(View view) {
            // With no adapter, nothing changes, not even the highlight.
            if (ladapter != null) {
                ladapter.setLogLevel(logLevel);
                try {
                    // Every child of the clicked button's parent is tinted blue first, then the
                    // clicked one orange, so any other child in that container is tinted blue too.
                    // A parent that is not a ViewGroup throws ClassCastException, which is caught
                    // and printed.
                    ViewParent parent = view.getParent();
                    for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
                        ((ViewGroup) parent).getChildAt(i).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.blue)));
                    }
                    view.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.orange)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Click listener for the log timestamp format buttons.
     * After clicking on a button:
     * - log timestamp format is changed in adapter (by setting time format).
     * - log view is automatically changed as well.
     */
    private class TimeFormatClickListener implements View.OnClickListener {
        /**
         * The timestamp format applied on click, 0 to 2, fixed when the listener is created.
         */
        private int timeFormat;

        /**
         * Constructor that initialises the timeFormat using the given format.
         *
         * @param format
         *         Log timestamp format (0-2)
         */
        public TimeFormatClickListener(int format) {
            this.timeFormat = format;
        }

        @Override
        public void onClick(View view) {
            if (ladapter != null) {
                // setTimeFormat only queues a redraw; the entries themselves are unchanged, and
                // each row's time prefix is rebuilt in getView.
                ladapter.setTimeFormat(timeFormat);
                try {
                    ViewParent parent = view.getParent();
                    for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
                        ((ViewGroup) parent).getChildAt(i).setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.blue)));
                    }
                    view.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), R.color.orange)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Holds references to the objects of a single entry in the ListView.
     */
    private static class ViewHolder {
        /**
         * Cached in the row's tag so that a recycled row skips findViewById.
         */
        public ThemedTextView tvLogEntry;
    }

    /**
     * Private class to handle the ListView functionality and its adapter.
     */
    private class LogWindowListAdapter implements ListAdapter, VpnStatus.LogListener, Handler.Callback {
        // Some statics
        static final int TIME_FORMAT_NONE = 0;
        /**
         * These values equal the format indices used by the timestamp buttons and stored under
         * LOGTIMEFORMAT.
         */
        static final int TIME_FORMAT_SHORT = 1;
        static final int TIME_FORMAT_ISO = 2;

        /**
         * Message codes sent to mHandler and dispatched in handleMessage.
         */
        private static final int MESSAGE_NEWLOG = 0;
        private static final int MESSAGE_CLEARLOG = 1;
        private static final int MESSAGE_NEWTS = 2;
        private static final int MESSAGE_NEWLOGLEVEL = 3;
        /**
         * Once the total passes this cap, addLogMessage drops the oldest 50 entries.
         */
        private static final int MAX_STORED_LOG_ENTRIES = 1000;

        // to hold all the log messages according to the current log level
        private Vector<VpnStatus.LogItem> currentLevelEntries = new Vector<VpnStatus.LogItem>();
        // to handle ListView observers
        private Vector<DataSetObserver> observers = new Vector<DataSetObserver>();
        // to hold all log messages
        private Vector<VpnStatus.LogItem> allEntries = new Vector<VpnStatus.LogItem>();
        // a Handler to handle new messages and changes in log level
        private Handler mHandler;
        // log level initialised to 3
        private int mLogLevel = 3;
        // log timestamp format, initialised to none
        private int mTimeFormat = TIME_FORMAT_NONE;
        /**
         * Taken from the context given to the constructor and used by getView to inflate rows.
         */
        private LayoutInflater inflater;
        /**
         * Applied to every row in getView, and changed through setTheme.
         */
        private int theme;

        /**
         * Constructor to initialse the object and add a vpn listener.
         *
         * @param context
         *         The context that accesses this object
         * @param theme
         *         {@link ThemedTextView} theme.
         */
        LogWindowListAdapter(Context context, int theme) {
            // Copies the existing VpnStatus buffer before registering as a listener, so entries
            // logged earlier appear in the list as well.
            this.theme = theme;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            initLogBuffer();
            if (mHandler == null) {
                // The field is always null in the constructor, so a Handler is always created
                // here. Handler(Callback) binds to the constructing thread's looper, which is the
                // UI thread when built from onViewCreated, so handleMessage runs there.
                mHandler = new Handler(this);
            }
            // Removed again in the fragment's onDestroy.
            VpnStatus.addLogListener(this);
        }

        /**
         * Method that adds the given observer to the list of observers of this view.
         * When there is an update to the view, the observers are notified.
         *
         * @param observer
         *         The data set observer to be added.
         */
        public void registerDataSetObserver(DataSetObserver observer) {
            // ListView registers its observer here; handleMessage and setTheme notify everything
            // in this vector.
            observers.add(observer);
        }

        /**
         * Method that removes the given observer from the list of observers of this view.
         *
         * @param observer
         *         The data set observer to be removed.
         */
        public void unregisterDataSetObserver(DataSetObserver observer) {
            observers.remove(observer);

        }

        /**
         * Overriding this method from {@link ListAdapter}.
         *
         * @return True if all items should be enabled
         */
        public boolean areAllItemsEnabled() {
            return true;
        }


        /**
         * Overriding this method from {@link ListAdapter}; every item is enabled.
         *
         * @param position
         *         The selected position in the list
         *
         * @return True if the item should be enabled
         */
        public boolean isEnabled(int position) {
            return true;
        }

        /**
         * Overriding the method getCount() from {@link ListAdapter}.
         *
         * @return The number of log entries to show according to the log verbosity level.
         */
        @Override
        public int getCount() {
            // Counts only the filtered entries, so positions passed to getItem and getView index
            // currentLevelEntries.
            return currentLevelEntries.size();
        }

        /**
         * Overriding the method getItem(int) from {@link ListAdapter}.
         *
         * @return The item's object according to its position in the list.
         */
        @Override
        public Object getItem(int position) {
            return currentLevelEntries.get(position);
        }

        /**
         * Overriding the method getItemId(int) from {@link ListAdapter}.
         *
         * @return The item's object's hash code according to its position in the list.
         */
        @Override
        public long getItemId(int position) {
            try {
                // The item's hashCode serves as its id, and an out-of-range position returns 0
                // instead of throwing.
                return currentLevelEntries.get(position).hashCode();
            } catch (Exception ex) {
                return 0L;
            }
        }

        /**
         * Overriding the method hasStableIds() from {@link ListAdapter}.
         *
         * @return True.
         */
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Overriding the method getView(int, View, ViewGroup) from {@link ListAdapter}.
         * This method is used to get the inflated and formatted view to show in this item in the list
         * according to its position.
         *
         * @return The formatted and inflated view to be shown in this position in the list.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when the list has none to recycle; otherwise the holder
            // stored in the tag is reused.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.log_entry, parent, false);
                holder = new ViewHolder();
                holder.tvLogEntry = (ThemedTextView) convertView.findViewById(R.id.tvLogEntry);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            VpnStatus.LogItem le;
            le = currentLevelEntries.get(position);
            String msg = le.getString(getActivity());
            // With TIME_FORMAT_NONE this is empty, so the row shows only the message.
            String timeString = getTime(le, mTimeFormat);
            int timeLength = timeString.length();

            // The time string already ends in a space, so a short time format gives text such as
            // "12:30 " followed by the message.
            final SpannableString spannableString = new SpannableString(timeString + msg);
            holder.tvLogEntry.setText(spannableString);
            // The theme is applied on every bind, which is why setTheme only needs to notify
            // observers to restyle the visible rows.
            holder.tvLogEntry.setThemedAppearance(theme);

            return convertView;
        }

        /**
         * This method reloads all entries from the VPN log buffer and filters them by the current log level.
         */
        private void initLogBuffer() {
            // Clears first so a reload after clearing does not keep old entries, then refilters
            // for the current level.
            allEntries.clear();
            Collections.addAll(allEntries, VpnStatus.getlogbuffer());
            initCurrentMessages();
        }

        /**
         * This method returns the logs as a string.
         *
         * @return the string of the logs.
         */
        String getLogStr() {
            // Uses allEntries, not the filtered list, and always the ISO format whatever the user
            // chose, giving one line per entry: timestamp, space, message.
            String logStr = "";
            for (VpnStatus.LogItem item : allEntries) {
                String time = getTime(item, TIME_FORMAT_ISO);
                logStr += time + item.getString(getActivity()) + "\n";
            }
            return logStr;
        }

        /**
         * This method shares the log as text.
         */
        private void shareLog() {
            // The log is sent as plain text in EXTRA_TEXT, not as a file attachment, through the
            // system chooser.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            shareIntent.putExtra(Intent.EXTRA_TEXT, getLogStr());
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.ics_openvpn_log_file));
            shareIntent.setType("text/plain");

            startActivity(Intent.createChooser(shareIntent, "Send Logfile"));
        }

        /**
         * This methods returns the time format according to the format integer for a particular log entry.
         *
         * @param logItem
         *         The log entry item.
         * @param format
         *         Log timestamp format (0-2)
         *
         * @return The timestamp format string of the log entry.
         */
        private String getTime(VpnStatus.LogItem logItem, int format) {
            // Format 0 returns an empty prefix without building a Date.
            if (format == TIME_FORMAT_NONE)
                return "";

            Date d = new Date(logItem.getLogtime());
            java.text.DateFormat df;
            // ISO gives year-month-day and 24-hour time in the default locale; SHORT and any
            // unrecognised value such as 5 fall through to the device's own time format.
            switch (format) {
                case TIME_FORMAT_ISO:
                    df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    break;
                case TIME_FORMAT_SHORT:
                default:
                    df = DateFormat.getTimeFormat(getActivity());
                    break;

            }
            // The trailing space separates the timestamp from the message when the two are
            // concatenated.
            return df.format(d) + " ";
        }

        /**
         * This method return the span image for the given log entry.
         *
         * @param logItem
         *         The log entry item.
         * @param fontSize
         *         The log font size (height and width)
         *
         * @return The image span used as an icon of the log entry message.
         */
        private ImageSpan getSpanImage(VpnStatus.LogItem logItem, int fontSize) {
            // The call icon is the fallback for any log level not listed in the switch below.
            int drawable = android.R.drawable.ic_menu_call;
            switch (logItem.getLogLevel()) {
                case INFO:
                    drawable = android.R.drawable.ic_menu_compass;
                    break;
                case VERBOSE:
                    drawable = android.R.drawable.ic_menu_info_details;
                    break;
                case WARNING:
                    drawable = android.R.drawable.ic_menu_camera;
                    break;
                case ERROR:
                    drawable = android.R.drawable.ic_notification_clear_all;
                    break;
            }
            Drawable dr = TvLogFragment.this.getResources().getDrawable(drawable);
            // A square of fontSize by fontSize pixels, so the icon matches the text height.
            dr.setBounds(0, 0, fontSize, fontSize);
            return new ImageSpan(dr, ImageSpan.ALIGN_BOTTOM);
        }

        /**
         * Overriding the method isEmpty() from {@link ListAdapter}.
         *
         * @return True if the list of logs to show to the current log level is empty.
         */
        @Override
        public boolean isEmpty() {
            // Reflects only the filtered entries, so the list can look empty while allEntries
            // still holds items above the current level.
            return currentLevelEntries.isEmpty();
        }

        /**
         * This method initialises this list to the new log level.
         */
        private void initCurrentMessages() {
            // Keeps items whose verbosity level is at most mLogLevel, and level 4 keeps
            // everything; for example, at level 2 items of level 1 and 2 stay and level 3 is
            // dropped.
            currentLevelEntries.clear();
            for (VpnStatus.LogItem item : allEntries) {
                if (item.getVerbosityLevel() <= mLogLevel || mLogLevel == 4) {
                    currentLevelEntries.add(item);
                }
            }
        }

        /**
         * This method adds the given log item to the list of logs if its log level is less or equal than the current verbosity level,
         * or the current level is 4 (all).
         * It also deletes the oldest log entries if the logs exceed the limit (1000 entries).
         *
         * @param logItem
         *         The new log entry.
         *
         * @return True if it must notify about the change, and this new item can appear in the current log view.
         */
        private boolean addLogMessage(VpnStatus.LogItem logItem) {
            // Every item is stored whatever its level, so a later change of level can show it.
            allEntries.add(logItem);
            // At 1001 entries the vector is rebuilt from index 50 onwards, leaving 951. The
            // filtered list is then rebuilt and true is returned, so the list refreshes even when
            // the new item itself is filtered out.
            if (allEntries.size() > MAX_STORED_LOG_ENTRIES) {
                Vector<VpnStatus.LogItem> old = allEntries;
                allEntries = new Vector<VpnStatus.LogItem>(allEntries.size());
                for (int i = 50; i < old.size(); i++)
                    allEntries.add(old.elementAt(i));

                initCurrentMessages();
                return true;
            }

            // Without trimming, only the new item is checked, and true means observers must be
            // told.
            if (logItem.getVerbosityLevel() <= mLogLevel || mLogLevel == 4) {
                currentLevelEntries.add(logItem);
                return true;
            } else {
                return false;
            }
        }

        /**
         * This method clears the log view.
         */
        void clearLog() {
            // Empties the global VpnStatus buffer and logs a notice through it. MESSAGE_CLEARLOG
            // then reloads from that buffer, so the list ends up with whatever the buffer holds
            // after the clear.
            VpnStatus.clearLog();
            VpnStatus.logInfo(R.string.logCleared);
            mHandler.sendEmptyMessage(MESSAGE_CLEARLOG);
        }

        /**
         * Getter for log format.
         *
         * @return The time format integer.
         */
        int getTimeFormat() {
            return mTimeFormat;
        }

        /**
         * Sets the log timestamp format to the given format, then sends the message to the log handler.
         *
         * @param format
         *         Log timestamp format (0-2)
         */
        void setTimeFormat(int format) {
            // An unchanged format returns early, so no redraw is queued.
            if (mTimeFormat == format) return;
            mTimeFormat = format;

            // The redraw goes through the handler, so it runs on the handler's thread together
            // with new log items.
            mHandler.sendEmptyMessage(MESSAGE_NEWTS);
        }

        /**
         * Getter for the log verbosity level.
         *
         * @return The log verbosity level (1-4)
         */
        int getLogLevel() {
            return mLogLevel;
        }

        /**
         * Sets the log verbosity level to the given level.
         *
         * @param level
         *         Log verbosity level (1-4)
         */
        void setLogLevel(int level) {
            // An unchanged level returns early and does not refilter.
            if (this.mLogLevel == level) return;
            mLogLevel = level;

            // The filtered list is rebuilt in handleMessage rather than here, so it only changes
            // on the handler's thread.
            mHandler.sendEmptyMessage(MESSAGE_NEWLOGLEVEL);
        }

        /**
         * Overriding the newLog to pass the new log message to the handler,
         * because only the ui thread may update the list and notify the observers.
         *
         * @param logItem
         *         The new log item from the VpnStatus.
         */
        @Override
        public void newLog(VpnStatus.LogItem logItem) {
            // Messages come from Android's pool; on a null result the item is dropped and never
            // reaches the list.
            Message msg = Message.obtain();
            if (msg == null) return;

            msg.what = MESSAGE_NEWLOG;
            Bundle bundle = new Bundle();
            // The LogItem is passed as a Parcelable in the Bundle and read back under the same key
            // in handleMessage.
            bundle.putParcelable("logmessage", logItem);
            msg.setData(bundle);
            // VpnStatus may call newLog from any thread, so the item is queued and added to the
            // vectors only in handleMessage.
            mHandler.sendMessage(msg);
        }

        @Override
        public boolean handleMessage(Message msg) {
            // A new item notifies observers only when addLogMessage reports that the visible list
            // changed.
            if (msg.what == MESSAGE_NEWLOG) {
                if (addLogMessage(msg.getData().getParcelable("logmessage"))) {
                    for (DataSetObserver observer : observers) {
                        observer.onChanged();
                    }
                }
            } else if (msg.what == MESSAGE_CLEARLOG) {
                // Observers are invalidated before the buffer is reloaded from VpnStatus.
                for (final DataSetObserver observer : this.observers)
                    observer.onInvalidated();
                initLogBuffer();
            } else if (msg.what == MESSAGE_NEWTS) {
                // Only the row text changes with the format, so invalidation makes the list rebind
                // its rows without touching the entries.
                for (final DataSetObserver observer : this.observers) {
                    observer.onInvalidated();
                }
            } else if (msg.what == MESSAGE_NEWLOGLEVEL) {
                // The filter is rebuilt before observers are told, so the list reads the new
                // count.
                initCurrentMessages();
                for (final DataSetObserver observer : this.observers)
                    observer.onChanged();
            }
            // Returning true marks every message as handled, including unknown codes.
            return true;
        }

        /**
         * Overriding the getItemViewType(int) from {@link ListAdapter}.
         *
         * @return The view type.
         */
        @Override
        public int getItemViewType(int position) {
            // A single view type, so any recycled row has the log_entry layout and the ViewHolder
            // cast in getView holds.
            return 0;
        }

        /**
         * Overriding the getViewTypeCount() from {@link ListAdapter}.
         *
         * @return The count of the view types.
         */
        @Override
        public int getViewTypeCount() {
            return 1;
        }

        /**
         * Method to set the theme of this log adapter.
         *
         * @param theme
         *         The new theme to apply
         */
        public void setTheme(int theme) {
            // onChanged makes the list rebind its rows, and getView applies the new theme to each
            // one.
            this.theme = theme;
            for (final DataSetObserver observer : this.observers) {
                observer.onChanged();
            }
        }
    }

    /**
     * Method to set the looks of a button view according to its state.
     *
     * @param button
     *         The button to be styled.
     * @param selected
     *         If it is selected.
     */
    private void setBtnThemeLayout(Button button, boolean selected) {
        // The font comes from the FontUtils map under key 14, so every button shares one typeface.
        button.setTypeface(FontUtils.getFont(getActivity(), FontUtils.getFontMap().get(14)));
        button.setTextColor(ContextCompat.getColor(getActivity(), R.color.tv_white));
        // Orange marks the selected button and blue the rest, the same scheme the click listeners
        // apply later.
        button.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getActivity(), (selected ? R.color.orange : R.color.blue))));
    }

    @Override
    public void setThemedAppearance(int theme) {
        // apply theme to labels
        if (tvLogVerbosityLevelLabel != null) tvLogVerbosityLevelLabel.setThemedAppearance(theme);
        if (tvTimestampsLabel != null) tvTimestampsLabel.setThemedAppearance(theme);
        if (tvActionsLabel != null) tvActionsLabel.setThemedAppearance(theme);

        // Every view is null-checked because this can run before onViewCreated has found the
        // views, or after a setup method returned early.
        if (tvSpeedUpLabel != null) tvSpeedUpLabel.setThemedAppearance(theme);
        if (mUpStatus != null) mUpStatus.setThemedAppearance(theme);
        if (tvSpeedDownLabel != null) tvSpeedDownLabel.setThemedAppearance(theme);
        if (mDownStatus != null) mDownStatus.setThemedAppearance(theme);
        if (tvConnectStatusLabel != null) tvConnectStatusLabel.setThemedAppearance(theme);
        if (mConnectStatus != null) mConnectStatus.setThemedAppearance(theme);
        if (mSpeedView != null) mSpeedView.setThemedAppearance(theme);

        ColorDrawable colorDrawable;
        // Theme 1 selects a dark gray divider, and every other value, including unknown ones,
        // falls to dark blue.
        switch (theme) {
            default: {
                colorDrawable = new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.dark_blue));
                break;
            }

            case 1: {
                colorDrawable = new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.dark_gray));
                break;
            }
        }

        if (getListView() != null) {
            getListView().setDivider(colorDrawable);
            // The divider height is 0.5 dp converted to pixels for the current screen.
            getListView().setDividerHeight(CommonUtilities.dpToPx(getActivity(), 0.5f));
        }

        if (ladapter != null) {
            // Passes the theme on so the log rows are restyled as well as the fragment's own
            // labels.
            ladapter.setTheme(theme);
        }
    }
}
