/*
 * Shows the server list grouped by continent in an expandable list and returns the chosen server
 * to the caller. On create it renders the saved servers, or, when a sync is needed or nothing is
 * saved, asks ApiClientService for a fresh list. Results come back through the inner
 * ApiResultReceiver, which shows a progress dialog, retries network errors according to its
 * policy, saves the data and re-renders. updateUi builds sorted groups and feeds one
 * ServersExpandableListAdapter, then setViewMode applies the all or favourites mode and expands
 * the right groups. Tabs, or an optional toolbar item, switch the mode, and picking a server or
 * pressing back finishes with the adapter's selected server as the result.
 */
package ac.vpn.androidapp.activities;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.VpnProfile;
import ac.vpn.androidapp.adapters.ServersExpandableListAdapter;
import ac.vpn.androidapp.adapters.ServersExpandableListAdapter.ViewMode;
import ac.vpn.androidapp.fragments.PreferencesTabFragment;
import ac.vpn.androidapp.fragments.ThemedAppearanceSetter;
import ac.vpn.androidapp.utils.ApiClientService;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.utils.Server;
import ac.vpn.androidapp.utils.ServersSyncTriggerType;
import ac.vpn.androidapp.views.ThemedImageView;
import ac.vpn.androidapp.views.ThemedLinearLayout;
import ac.vpn.androidapp.views.ThemedTextView;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.annotation.IntDef;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import de.blinkt.openvpn.core.VpnStatus;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class ServerLocationsActivity extends BaseActivity implements VpnStatus.StateListener, ThemedAppearanceSetter {
    public static final int REQUEST_CODE = 127;
    /**
     * Result code that onBackPressed sets whenever an adapter exists, with the selected server
     * under the "ac.vpn.androidapp.server" extra; without an adapter the result is RESULT_CANCELED
     * instead.
     */
    public static final int SERVER_SELECTED_RESULT_CODE = 5127;
    public final static boolean SELF_MANAGE_AUTO_CONNECT = false;
    public final static boolean GO_BACK_AUTOMATICALLY = true;
    /**
     * Set to TABS, so the tab row drives the view mode and onCreate hides the favsOnly toolbar
     * item, which is shown only for TOOLBAR_MENU_ITEM.
     */
    private final static int SHOW_FAVS_MECHANISM = ShowFavsMechanism.TABS;
    /**
     * Created in onCreate and detached in onDestroy; each server-list request hands it to the
     * service so progress and results are reported back to this activity.
     */
    private ApiClientService.RestResultReceiver apiResultReceiver;
    /**
     * Progress dialog for a running sync; it is dismissed when data arrives, when the request
     * fails and in onPause.
     */
    private ProgressDialog dialog;

    //UI
    private ThemedLinearLayout llMainContainer;
    private Toolbar toolbar;
    private ThemedImageView ivBack;
    private ThemedTextView tvBack;
    private TabLayout tabLayout;
    private ThemedTextView tvNoAvailableServers;
    private ExpandableListView exlvLocations;
    /**
     * Kept as a field so selectTab can remove and re-add this same listener instance.
     */
    private TabSelectedListener tabSelectedListener;
    /**
     * Server to reveal in the list; it starts as the one passed in the launching intent and may be
     * replaced on a manual refresh by the adapter's current selection.
     */
    private Server selectedServer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_server_locations);

        // Callbacks are posted through a Handler bound to this thread, and the retry behaviour for
        // network errors comes from the given policy.
        apiResultReceiver = new ApiResultReceiver(new Handler(), new ApiClientService.NoRetryRetryPolicy());
        // May be null when the caller passed no server; in that case no group matches in
        // expandGroupContainingSelectedServer and the first group is expanded.
        selectedServer = getIntent().getParcelableExtra("ac.vpn.androidapp.server");

        //UI
        llMainContainer = findViewById(R.id.llMainContainer);
        toolbar = findViewById(R.id.toolbar);

        // All toolbar wiring, including the back row and the menu, is skipped when the layout has
        // no toolbar.
        if (toolbar != null) {
            View llBack = toolbar.findViewById(R.id.llBack);
            llBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            ivBack = toolbar.findViewById(R.id.ivBack);
            tvBack = toolbar.findViewById(R.id.tvBack);

            toolbar.inflateMenu(R.menu.server_locations_menu);
            MenuItem mi;
            if(toolbar!=null && toolbar.getMenu()!=null)
                mi = toolbar.getMenu().findItem(R.id.favsOnly);
            else
                mi = null;
            if (mi != null) {
                // Only the TOOLBAR_MENU_ITEM mechanism shows this item; with TABS the tab row is
                // the only way to switch modes.
                mi.setVisible(SHOW_FAVS_MECHANISM == ShowFavsMechanism.TOOLBAR_MENU_ITEM);
            }
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int id = item.getItemId();
                    switch (id) {
                        // Toggles between favourites and all by selecting the matching tab;
                        // passing true keeps the tab listener attached, so the tab selection
                        // itself is what calls setViewMode.
                        case R.id.favsOnly:
                            ServersExpandableListAdapter adapter = (ServersExpandableListAdapter) exlvLocations.getExpandableListAdapter();
                            if (adapter != null) {
                                if (adapter.getViewMode() != ViewMode.FAVS) {
                                    selectTab(true, ViewMode.FAVS);
                                } else {
                                    selectTab(true, ViewMode.ALL);
                                }
                            }

                            return true;
                        case R.id.refresh:
                            ArrayList<Server> servers = CommonUtilities.getSavedServers(ServerLocationsActivity.this);
                            boolean generalSyncServersNeeded = CommonUtilities.isServersSyncNeeded(ServerLocationsActivity.this, ServersSyncTriggerType.MANUAL);
                            // This uses the MANUAL trigger rather than AUTOMATIC, so whether a tap
                            // really syncs depends on that check; with saved servers and no sync
                            // needed, the tap does nothing.
                            if (generalSyncServersNeeded || servers == null || servers.isEmpty()) {
                                //get the currently selected server from the list adapter
                                Server selectedServer = null;
                                if (exlvLocations != null && exlvLocations.getExpandableListAdapter() != null && exlvLocations.getExpandableListAdapter() instanceof ServersExpandableListAdapter) {
                                    ServersExpandableListAdapter listAdapter = (ServersExpandableListAdapter) exlvLocations.getExpandableListAdapter();
                                    selectedServer = listAdapter.getSelectedItem();
                                }
                                if (selectedServer != null) {
                                    // Stored so that, when the new list arrives,
                                    // expandGroupContainingSelectedServer reveals the server the
                                    // user had picked rather than the one from the intent.
                                    ServerLocationsActivity.this.selectedServer = selectedServer;
                                }

                                getServerList();
                            }
                            return true;
                        default:
                           return false;
                    }
                }
            });
        }

        tabLayout = findViewById(R.id.tabs);
        tabLayout.setVisibility(View.VISIBLE);
        // Each tab's tag is the view mode that TabSelectedListener hands to setViewMode; adding
        // ALL first and FAVS second also fixes the tab positions that selectTab looks up.
        tabLayout.addTab(tabLayout.newTab().setTag(ViewMode.ALL).setText(getString(R.string.tab_all)));
        tabLayout.addTab(tabLayout.newTab().setTag(ViewMode.FAVS).setText(getString(R.string.tab_favs)));
        tabSelectedListener = new TabSelectedListener(false);
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
        tvNoAvailableServers = findViewById(R.id.tvNoAvailableServers);
        tvNoAvailableServers.setVisibility(View.GONE);

        exlvLocations = findViewById(R.id.exlvLocations);
        exlvLocations.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Works as an accordion: the clicked group is toggled, then every other expanded
                // group is collapsed, so at most one group stays open after a click.
                if (!parent.isGroupExpanded(groupPosition)) {
                    parent.expandGroup(groupPosition);
                } else {
                    parent.collapseGroup(groupPosition);
                }
                //collapse all other groups:
                for (int i = 0; i < parent.getExpandableListAdapter().getGroupCount(); i++) {
                    if (i != groupPosition && parent.isGroupExpanded(i)) {
                        parent.collapseGroup(i);
                    }
                }
                // Returning true marks the click as handled, so the list does not apply its own
                // expand or collapse on top of the toggle above.
                return true;
            }

        });
        exlvLocations.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Checks the clicked row by its flat position, which is derived from the packed
                // group and child position, so the highlight stays correct when groups above it
                // are expanded.
                parent.setItemChecked(parent.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition)), true);
                ServersExpandableListAdapter adapter = (ServersExpandableListAdapter) parent.getExpandableListAdapter();
                // The adapter's selected item is what onBackPressed returns, so it must be set
                // before the next line finishes the activity.
                adapter.setSelectedItem(groupPosition, childPosition);
                onBackPressed();
                return true;
            }
        });
        //use saved servers unless a sync is needed
        ArrayList<Server> servers = CommonUtilities.getSavedServers(this);
        // At startup the AUTOMATIC trigger decides; if no sync is due and saved servers exist,
        // they are shown at once without a network call.
        if (CommonUtilities.isServersSyncNeeded(this, ServersSyncTriggerType.AUTOMATIC) || servers == null || servers.isEmpty()) {
            getServerList();
        } else {
            updateUi(servers);
        }
        // Runs last so that an adapter already created by updateUi also receives the theme.
        setThemedAppearance(CommonUtilities.getTheme(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing here keeps the dialog from staying attached to a window that is leaving the
        // foreground; a later loading callback shows a new one if needed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }


    @Override
    public void onBackPressed() {
        // The adapter exists only after updateUi has rendered a non-empty list, so its absence
        // means there is no server to return.
        ServersExpandableListAdapter adapter = (ServersExpandableListAdapter) exlvLocations.getExpandableListAdapter();
        //return the selected item
        if (adapter != null) {
            Intent intent = new Intent();
            intent.putExtra("ac.vpn.androidapp.server", adapter.getSelectedItem());
            setResult(SERVER_SELECTED_RESULT_CODE, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public void setThemedAppearance(int theme) {
        llMainContainer.setThemedAppearance(theme);
        ivBack.setThemedAppearance(theme);
        tvBack.setThemedAppearance(theme);
        setToolbarMenuItemsThemedAppearance(theme);
        tvNoAvailableServers.setThemedAppearance(theme);
        // Every theme other than LIGHT gets white text for unselected tabs; all themes use blue
        // for the selected tab.
        if(theme!=PreferencesTabFragment.Theme.LIGHT)
            tabLayout.setTabTextColors(ContextCompat.getColor(this, android.R.color.white), ContextCompat.getColor(this, R.color.blue));
        else
            tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.gray_2d3854), ContextCompat.getColor(this, R.color.blue));

        ServersExpandableListAdapter adapter = (ServersExpandableListAdapter) exlvLocations.getExpandableListAdapter();
        if (adapter != null) {
            adapter.setTheme(theme);
        }
    }

    /**
     * Anything other than FAVS is treated as ALL: it shows every server and opens only the group
     * that holds the selected one, while FAVS opens every group. Nothing happens before an adapter
     * exists.
     */
    private void setViewMode(int viewMode) {
        if(exlvLocations==null)
            return;
        ServersExpandableListAdapter adapter = (ServersExpandableListAdapter) exlvLocations.getExpandableListAdapter();
        if (adapter != null) {
            if (viewMode != ViewMode.FAVS) {
                setToolbarMenuItemThemedAppearance(R.id.favsOnly, "ic_fav_off_star", CommonUtilities.getTheme(this));
                adapter.setViewMode(ViewMode.ALL);
                expandGroupContainingSelectedServer();
            } else {
                setToolbarMenuItemThemedAppearance(R.id.favsOnly, "ic_fav_on_star", CommonUtilities.getTheme(this));
                adapter.setViewMode(ViewMode.FAVS);
                expandAllGroups();
            }
        }
    }

    /**
     * When called from a user action the listener stays attached, so selecting the tab also runs
     * setViewMode; otherwise the listener is detached around the selection so the tab changes
     * without changing the mode.
     */
    private void selectTab(boolean fromActionCall, int viewMode) {
        if(tabLayout == null)
            return;

        if(!fromActionCall)
            tabLayout.removeOnTabSelectedListener(tabSelectedListener);
        // Uses the view mode value directly as the tab index, so it relies on the mode constants
        // matching the order in which the tabs were added.
        TabLayout.Tab tab = tabLayout.getTabAt(viewMode);
        if(tab!=null)
            tab.select();
        if(!fromActionCall)
            tabLayout.addOnTabSelectedListener(tabSelectedListener);
    }

    private void setToolbarMenuItemThemedAppearance(int menuItemResId, String drawableResName, int theme) {
        // Builds the drawable name from a theme prefix; for example, a dark theme with
        // "ic_refresh" loads "dark_ic_refresh", and the LIGHT theme loads "light_ic_refresh".
        String colorName = theme != PreferencesTabFragment.Theme.LIGHT ? "dark_" : "light_";
        Drawable drawable = ContextCompat.getDrawable(this, this.getResources().getIdentifier(colorName + drawableResName, "drawable", this.getPackageName()));
        MenuItem mi;
        if(toolbar!=null && toolbar.getMenu()!=null)
            mi = toolbar.getMenu().findItem(menuItemResId);
        else
            mi = null;
        if (mi != null) {
            mi.setIcon(drawable);
        }
    }

    private void setToolbarMenuItemsThemedAppearance(int theme) {
        setToolbarMenuItemThemedAppearance(R.id.refresh, "ic_refresh", theme);
        ServersExpandableListAdapter adapter = (ServersExpandableListAdapter) exlvLocations.getExpandableListAdapter();
        // The star icon mirrors the adapter's current mode, filled for FAVS, and falls back to the
        // empty star when no adapter exists yet.
        setToolbarMenuItemThemedAppearance(R.id.favsOnly, (adapter != null && adapter.getViewMode() == ViewMode.FAVS) ? "ic_fav_on_star" : "ic_fav_off_star", theme);
    }

    /**
     * Only queues the request; the loading state, the data and any errors arrive later through
     * apiResultReceiver, and nothing is sent once the activity is finishing.
     */
    private void getServerList() {
        if (isFinishing())
            return;

        Intent i = new Intent(this, ApiClientService.class);
        i.putExtra("ac.vpn.androidapp.command", ApiClientService.Command.GET_SERVER_LIST);
        i.putExtra("ac.vpn.androidapp.result_receiver", apiResultReceiver);
        ApiClientService.enqueueWork(this, i);
    }

    /**
     * For a null or empty list it only swaps in the "no servers" message and leaves any existing
     * adapter untouched; otherwise it shows the list and rebuilds its groups.
     */
    private void updateUi(List<Server> servers) {
        if (servers == null || servers.isEmpty()) {
            if(tvNoAvailableServers!=null)
                tvNoAvailableServers.setVisibility(View.VISIBLE);
            if(exlvLocations!=null)
                exlvLocations.setVisibility(View.GONE);
            return;
        } else {
            if(tvNoAvailableServers!=null)
                tvNoAvailableServers.setVisibility(View.GONE);
            if(exlvLocations!=null)
                exlvLocations.setVisibility(View.VISIBLE);
        }

        // The comparator orders the continent keys: null keys go last, names containing both whole
        // words "china" and "optimized" go after the others, then names with both "double" and
        // "hop", and the rest alphabetically ignoring case.
        TreeMap<String, TreeSet<Server>> sortedMap = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                if (s1 == null && s2 == null)
                    return 0;
                else if (s1 == null)
                    return 1;
                else if (s2 == null)
                    return -1;
                else {
                    //put groups which contain the words "china" and "optimized" at the end of the list
                    Pattern patternA = Pattern.compile("(?=.*\\bchina\\b)(?=.*\\boptimized\\b).*", Pattern.CASE_INSENSITIVE);
                    Matcher matcherA1 = patternA.matcher(s1);
                    Matcher matcherA2 = patternA.matcher(s2);
                    if (matcherA1.find() && !matcherA2.find())
                        return 1;
                    if (!matcherA1.find() && matcherA2.find())
                        return -1;
                    if (matcherA1.find() && matcherA2.find())
                        return 0;

                    //put groups which contain the words "double" and "hop" at the end of the list
                    Pattern patternB = Pattern.compile("(?=.*\\bdouble\\b)(?=.*\\bhop\\b).*", Pattern.CASE_INSENSITIVE);
                    Matcher matcherB1 = patternB.matcher(s1);
                    Matcher matcherB2 = patternB.matcher(s2);
                    if (matcherB1.find() && !matcherB2.find())
                        return 1;
                    if (!matcherB1.find() && matcherB2.find())
                        return -1;
                    if (matcherB1.find() && matcherB2.find())
                        return 0;

                    // Plain case-insensitive order for names that none of the patterns above
                    // separated; "asia" sorts before "Europe", for example.
                    return s1.compareToIgnoreCase(s2);
                }
            }
        });

        // Groups the servers by their continent string, so every server with the same continent
        // lands in one set under that key.
        for (Server server : servers) {
            if (sortedMap.containsKey(server.getContinent())) {
                sortedMap.get(server.getContinent()).add(server);
            } else {
                // A TreeSet without a comparator orders servers by their natural ordering, and a
                // server that compares equal to one already in the set is not added again.
                TreeSet<Server> set = new TreeSet<>();
                set.add(server);
                if (!set.isEmpty())
                    sortedMap.put(server.getContinent(), set);
            }
        }
        // Copies each sorted set into a list, keyed by continent and in comparator order, since
        // that is the form the adapter takes.
        List<Map.Entry<String, List<Server>>> groups = new ArrayList<>(sortedMap.size());
        Iterator<Map.Entry<String, TreeSet<Server>>> it = sortedMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, TreeSet<Server>> entry = it.next();
            groups.add(new AbstractMap.SimpleEntry<String, List<Server>>(entry.getKey(), new ArrayList<>(entry.getValue())));
        }

        // One adapter is created on the first non-empty render and then reused, so later syncs
        // only replace its groups and keep its selection and mode.
        ServersExpandableListAdapter adapter = exlvLocations != null ? (ServersExpandableListAdapter) exlvLocations.getExpandableListAdapter() : null;
        if (adapter != null) {
            adapter.setGroups(groups);
        } else {
            adapter = new ServersExpandableListAdapter(this, groups, CommonUtilities.getTheme(this), selectedServer, new ServersExpandableListAdapter.Callbacks() {
                @Override
                public void onShowNoDataAvailable(boolean show, String message) {
                    if(tvNoAvailableServers!=null) {
                        tvNoAvailableServers.setVisibility(show ? View.VISIBLE : View.GONE);
                        tvNoAvailableServers.setText(CommonUtilities.checkString(message, getString(R.string.no_available_servers)));
                    }
                    if(exlvLocations!=null)
                        exlvLocations.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
            if (exlvLocations != null)
                exlvLocations.setAdapter(adapter);
        }
        // Reapplies the adapter's own current mode so that group expansion and the star icon match
        // the new data.
        setViewMode(adapter.getViewMode());
    }

    /**
     * Each index of the adapter's original groups is used directly as a list group position. The
     * group that holds selectedServer is expanded and scrolled to, and every other expanded group
     * is collapsed.
     */
    private void expandGroupContainingSelectedServer() {
        if(exlvLocations==null)
            return;
        ServersExpandableListAdapter adapter = (ServersExpandableListAdapter) exlvLocations.getExpandableListAdapter();
        if (adapter == null) {
            //fallback - expand the first group
            try{
                if(!exlvLocations.isGroupExpanded(0))
                    exlvLocations.expandGroup(0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        boolean groupExpanded = false;
        List<Map.Entry<String, List<Server>>> groups = adapter.getOriginalGroups();
        for (int i = 0; i < groups.size(); i++) {
            Map.Entry<String, List<Server>> group = groups.get(i);
            if (group != null && group.getValue() != null && !group.getValue().isEmpty()) {
                int pos = -1;
                boolean groupContainsSelectedServer = false;
                if (selectedServer != null) {
                    for (int ii = 0; ii < group.getValue().size(); ii++) {
                        // Matches by equals, so the server from the intent or from an earlier
                        // selection only needs to equal an entry in the new list, not be the same
                        // object.
                        if (selectedServer.equals(group.getValue().get(ii))) {
                            pos = ii;
                            groupContainsSelectedServer = true;
                            break;
                        }
                    }
                }
                if (groupContainsSelectedServer) {
                    groupExpanded = true;
                    if (!exlvLocations.isGroupExpanded(i)) {
                        exlvLocations.expandGroup(i);
                    }
                    // Scrolls only for a child after the first one; the flat position is computed
                    // after the expand above, so it includes the newly shown rows.
                    if (pos > 0) {
                        exlvLocations.smoothScrollToPosition(exlvLocations.getFlatListPosition(ExpandableListView.getPackedPositionForChild(i, pos)));
                    }
                } else {
                    if (exlvLocations.isGroupExpanded(i))
                        exlvLocations.collapseGroup(i);//collapse all other expanded groups
                }
            }
        }

        //expand the first group if no group contains the selected server
        if (!groupExpanded) {
            // Fallback when there is no selected server or it is in none of the groups: the first
            // group is opened if there is any.
            if(groups.size()>0 && !exlvLocations.isGroupExpanded(0))
                exlvLocations.expandGroup(0);
        }
    }

    /**
     * Used for the FAVS mode, where every group is opened; groups that are already expanded are
     * left alone.
     */
    private void expandAllGroups() {
        ServersExpandableListAdapter adapter = (ServersExpandableListAdapter) exlvLocations.getExpandableListAdapter();
        if (adapter == null)
            return;

        for (int i = 0; i < adapter.getGroupCount(); i++) {
            if (!exlvLocations.isGroupExpanded(i)) {
                exlvLocations.expandGroup(i);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Detaching the receiver first means results the service sends later find no receiver to
        // call back into this destroyed activity.
        apiResultReceiver.setReceiver(null);
        apiResultReceiver = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void updateState(String status, String logmessage, int localizedResId, VpnStatus.ConnectionStatus level) {

    }

    private boolean connectToVPN() {
        return false;
    }

    private void startVPN(VpnProfile profile) {

    }

    private void disconnectVPN(boolean immediateDisconnect) {

    }

    public void notifyUiAboutConnectionState(int vpnState) {
    }

    //start | API call results
    private class ApiResultReceiver extends ApiClientService.RestResultReceiver {
        //for retries:
        private ApiClientService.RetryPolicy retryPolicy;
        private int retryCount;
        private long retryDelay;

        private ApiClientService.RestResultReceiver.Receiver resultReceiver = new ApiClientService.RestResultReceiver.Receiver() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                // Codes handled: 0 means loading, -100 a network error, 100 data available, and
                // any other code counts as a failure.
                switch (resultCode) {
                    case 0: //loading
                        if (isFinishing())
                            return;

                        // Shows at most one dialog for repeated loading callbacks; it cannot be
                        // cancelled, so it stays until data or a failure dismisses it.
                        if (dialog == null || !dialog.isShowing()) {
                            dialog = ProgressDialog.show(ServerLocationsActivity.this, "", getString(R.string.syncing_servers), true, false);
                        }

                        break;

                    case -100: //network error
                        //retry
                        if(shouldRetry()) {
                            // The count is incremented before the check, so with a maximum of 3
                            // the first three errors schedule retries and the fourth goes to the
                            // failure path.
                            if(++retryCount<=getRetryPolicy().getMaxRetries()) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        getServerList();
                                    }
                                }, retryDelay);
                                // Grows the wait geometrically; with an initial 1000 ms and a
                                // multiplier of 2, the retries wait 1000, 2000 and 4000 ms.
                                retryDelay = retryDelay * getRetryPolicy().getRetryBackoffMultiplier();
                                // This break is reached only when a retry was scheduled; otherwise
                                // control falls through into default and the request counts as
                                // failed.
                                break;
                            }
                        }

                    default:
                        requestFailed();
                        break;

                    case 100: //data available
                        if (resultData != null) {

                            if (isFinishing())
                                return;
                            // The response is saved first and then read back through
                            // getSavedServers, so the list on screen is the same one a later
                            // startup will load.
                            JSONArray servers = CommonUtilities.stringToJsonArray(resultData.getString("ac.vpn.androidapp.request_http_result"));
                            CommonUtilities.saveServers(ServerLocationsActivity.this, servers);
                            updateUi(CommonUtilities.getSavedServers(ServerLocationsActivity.this));
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                        }
                        break;

                }
            }
        };

        /**
         * Both constructors pass null to the parent and then register the inner callback; this one
         * sets no retry policy, so network errors are never retried.
         */
        public ApiResultReceiver(Handler handler) {
            super(handler, null);
            setReceiver(resultReceiver);
            setRetryPolicy(null);
            resetCurrentRetryParams();
        }

        public ApiResultReceiver(Handler handler, ApiClientService.RetryPolicy retryPolicy) {
            super(handler, null);
            setReceiver(resultReceiver);
            setRetryPolicy(retryPolicy);
            resetCurrentRetryParams();
        }

        /**
         * Resets the retry state so the next request starts fresh, then shows whatever servers are
         * saved, which may mean the "no servers" message.
         */
        private void requestFailed() {
            resetCurrentRetryParams();

            if (isFinishing())
                return;

            updateUi(CommonUtilities.getSavedServers(ServerLocationsActivity.this));
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        private ApiClientService.RetryPolicy getRetryPolicy() {
            return retryPolicy;
        }

        private void setRetryPolicy(ApiClientService.RetryPolicy retryPolicy) {
            this.retryPolicy = retryPolicy;
        }

        /**
         * Having any policy at all enables retries; how many and how far apart comes from that
         * policy's values.
         */
        private boolean shouldRetry() {
            return getRetryPolicy()!=null;
        }

        /**
         * A successful result does not call this, so retryCount and retryDelay reset only here on
         * failure and when the receiver is constructed.
         */
        private void resetCurrentRetryParams() {
            retryCount = 0;
            retryDelay = shouldRetry() ? getRetryPolicy().getInitialRetryDelayMillis() : 0;
        }
    }
    //end | API call results


    //start | inner classes
    @IntDef({ShowFavsMechanism.TOOLBAR_MENU_ITEM, ShowFavsMechanism.TABS})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ShowFavsMechanism {
        // TOOLBAR_MENU_ITEM switches modes with the favsOnly toolbar item, while TABS uses the All
        // and Favourites tab row.
        int TOOLBAR_MENU_ITEM = 0;
        int TABS = 1;
    }

    private class TabSelectedListener implements TabLayout.OnTabSelectedListener {
        public boolean ignoreAction;

        public TabSelectedListener(boolean ignoreAction) {
            this.ignoreAction = ignoreAction;
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Tags that are not Integers are ignored, so only tabs created with a view-mode tag
            // change the list.
            if(ignoreAction)
                return;

            if(tab == null)
                return;
            Object tag = tab.getTag();
            if(!(tag instanceof Integer))
                return;
            setViewMode((Integer) tag);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    }
    //end | inner classes
}
