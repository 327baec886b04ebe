/*
 * Feeds an expandable list with servers grouped under string headers, drawing each server row with
 * its flags, a favorite star and a latency readout. Every accessor reads filteredGroups, which
 * FavsFilter rebuilds from groups whenever setViewMode runs it; publishResults swaps the list in,
 * reports the empty state through Callbacks and redraws. The favorites set is loaded once and
 * shared by all rows, while measured latencies are cached per host in a map shared by every
 * ChildViewHolder. Each row holder keeps one latency test thread and replaces it on every bind.
 */
package ac.vpn.androidapp.adapters;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.fragments.PreferencesTabFragment;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.utils.Server;
import ac.vpn.androidapp.views.ThemedCheckedTextView;
import ac.vpn.androidapp.views.ThemedImageView;
import ac.vpn.androidapp.views.ThemedLinearLayout;
import ac.vpn.androidapp.views.ThemedTextView;
import ac.vpn.androidapp.views.ThemedView;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("ALL")
public class ServersExpandableListAdapter extends BaseExpandableListAdapter implements Filterable {

    private Context context;
    /**
     * Unfiltered data: each entry's key is a group header and its value that group's servers.
     * setGroups replaces it wholesale.
     */
    private List<Map.Entry<String, List<Server>>> groups;
    /**
     * What the list actually shows. It starts as the very same list object as groups and only
     * becomes a separate list once a filter result is published.
     */
    private List<Map.Entry<String, List<Server>>> filteredGroups;
    private LayoutInflater inflater;
    private int theme;
    /**
     * Compared with equals in getChildView to check the matching row, so an equal Server from a
     * reloaded list still shows as selected.
     */
    private Server selectedServer;
    private Callbacks mCallbacks;
    private @ViewMode
    int viewMode;
    private FavsFilter mFilter;
    /**
     * Both latency flags are read once in the constructor, so a preference change only takes
     * effect for a newly built adapter.
     */
    private final boolean disableLatencyTest;
    private final boolean favOnlyLatencyTest;
    /**
     * Maps a server host to its last measured latency. All row holders share it, so rebinding a
     * row for an already tested host shows the cached value instead of starting a new test.
     */
    private final ConcurrentHashMap<String, Double> cachedLatencies;
    /**
     * Loaded lazily by getFavoriteServers; the star click handler then mutates and saves this same
     * set.
     */
    private Set<Server> favoriteServers;

    /**
     * Source-only marker restricting viewMode ints to ALL or FAVS for lint checks; it adds nothing
     * at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ViewMode {
        int ALL = 0;
        int FAVS = 1;
    }

    public ServersExpandableListAdapter(Context context, List<Map.Entry<String, List<Server>>> groups, int theme, Server selectedServer, Callbacks callbacks) {
        this.context = context;
        this.groups = groups;
        this.filteredGroups = groups;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.theme = theme;
        this.selectedServer = selectedServer;
        this.viewMode = ViewMode.ALL;
        this.mCallbacks = callbacks;
        this.mFilter = new FavsFilter(context);

        disableLatencyTest = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("disable_latency_test", false);
        favOnlyLatencyTest = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("fav_only_latency_test", false);
        cachedLatencies = new ConcurrentHashMap<>();
    }

    public @ViewMode
    int getViewMode() {
        return viewMode;
    }

    /**
     * The filter runs asynchronously, so the immediate notifyDataSetChanged redraws headers for
     * the new mode (their FAVS heights) with the current rows. The filtered rows arrive later in
     * publishResults, which notifies again.
     */
    public void setViewMode(@ViewMode int viewMode) {
        this.viewMode = viewMode;
        //a non-empty constraint keeps only favorite servers
        getFilter().filter(viewMode == ViewMode.ALL ? "" : "favs");
        notifyDataSetChanged();
    }

    /**
     * An out-of-range position yields null instead of throwing, and getChildView then leaves the
     * row unbound.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        try {
            return filteredGroups.get(groupPosition).getValue().get(childPosition);
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Ids are positions inside one group, so two rows in different groups share an id.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Reuses a recycled row through the ChildViewHolder stored in its tag. It binds text, flags,
     * checked and favorite state, then resets the latency views and hands the row to testLatency.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        ChildViewHolder viewHolder;
        final Server item = (Server) getChild(groupPosition, childPosition);
        if (view == null) {
            view = inflater.inflate(R.layout.row_servers_exlv_child, parent, false);
            viewHolder = new ChildViewHolder(disableLatencyTest, favOnlyLatencyTest);
            viewHolder.vHDividerLeft = view.findViewById(R.id.vHDividerLeft);
            viewHolder.vHDividerMiddle = view.findViewById(R.id.vHDividerMiddle);
            viewHolder.vHDividerRight = view.findViewById(R.id.vHDividerRight);
            viewHolder.llMainContainer = view.findViewById(R.id.llMainContainer);
            viewHolder.text1 = view.findViewById(R.id.textX1);
            viewHolder.ivSecondaryFlag = view.findViewById(R.id.ivSecondaryFlag);
            viewHolder.ivPrimaryFlag = view.findViewById(R.id.ivPrimaryFlag);
            viewHolder.ivFav = view.findViewById(R.id.ivFav);
            viewHolder.llLatencyContainer = view.findViewById(R.id.llLatencyContainer);
            viewHolder.tvLatencyValue = view.findViewById(R.id.tvLatencyValue);
            viewHolder.pbLatency = view.findViewById(R.id.pbLatency);
            viewHolder.sMarginBottom = view.findViewById(R.id.sMarginBottom);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ChildViewHolder) view.getTag();
        }
        if (item != null) {
            viewHolder.vHDividerLeft.setThemedAppearance(theme);
            viewHolder.vHDividerMiddle.setThemedAppearance(theme);
            viewHolder.vHDividerRight.setThemedAppearance(theme);
            viewHolder.text1.setText(item.toVpnProfileName());
            viewHolder.text1.setThemedAppearance(theme);
            ChildViewHolder.setRoundedBitmapDrawable(this.context, viewHolder.ivPrimaryFlag, item.getFlagResource(this.context));
            ChildViewHolder.setRoundedBitmapDrawable(this.context, viewHolder.ivSecondaryFlag, item.getSecondayFlagResource(this.context));

            final int accentColor;
            if (theme != PreferencesTabFragment.Theme.LIGHT) {
                viewHolder.ivFav.setImageResource(R.drawable.dark_ic_fav_star);
                accentColor = ContextCompat.getColor(this.context, R.color.dark_colorAccent);
            } else {
                viewHolder.ivFav.setImageResource(R.drawable.light_ic_fav_star);
                accentColor = ContextCompat.getColor(this.context, R.color.light_colorPrimaryDark);
            }

            viewHolder.llMainContainer.setThemedAppearance(theme);
            viewHolder.text1.setChecked(selectedServer != null && selectedServer.equals(item));
            // The bottom spacer appears only under the last child of the last group. For example,
            // with three groups it shows under the final row of group index 2 and is hidden in
            // every other row.
            viewHolder.sMarginBottom.setVisibility((groupPosition == getGroupCount() - 1) && isLastChild ? View.VISIBLE : View.GONE);
            viewHolder.ivFav.setSelected(getFavoriteServers(context).contains(item));
            viewHolder.ivFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ChildViewHolder childViewHolder;
                    try {
                        // The tagged row view must be exactly two parents above the star; if the
                        // layout nests it differently, the cast fails and the click is ignored.
                        childViewHolder = (ChildViewHolder) ((View) view.getParent().getParent()).getTag();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    // The toggle is applied first, and the whole set is saved before any refilter.
                    // This order matters because performFiltering reads favorites back from
                    // storage, not from this set.
                    childViewHolder.ivFav.setSelected(!childViewHolder.ivFav.isSelected());
                    Set<Server> favs = getFavoriteServers(ServersExpandableListAdapter.this.context);
                    if (childViewHolder.ivFav.isSelected()) {
                        favs.add(item);
                    } else {
                        favs.remove(item);
                    }
                    CommonUtilities.setFavoriteServers(ServersExpandableListAdapter.this.context, favs);
                    // Only removal refilters. Adding a favorite cannot change either mode's
                    // contents, since ALL shows every server and FAVS only lists rows that are
                    // already starred.
                    if (!childViewHolder.ivFav.isSelected()) {
                        setViewMode(viewMode);
                    }
                }
            });

            // The value and spinner are hidden before testing so a recycled row does not keep
            // showing the previous server's latency until the handler reports.
            viewHolder.llLatencyContainer.setVisibility(disableLatencyTest ? View.GONE : View.VISIBLE);
            viewHolder.tvLatencyValue.setThemedAppearance(theme);
            viewHolder.tvLatencyValue.setVisibility(View.GONE);
            // Multiplying by black zeroes every colour channel and then adds accentColor, so the
            // indeterminate spinner is drawn solid in the theme accent.
            viewHolder.pbLatency.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(0xFF000000, accentColor));
            viewHolder.pbLatency.setVisibility(View.GONE);
            viewHolder.testLatency(context, item, cachedLatencies, getFavoriteServers(context));
        }
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        try {
            return filteredGroups.get(groupPosition).getValue().size();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        try {
            return filteredGroups.get(groupPosition).getKey();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int getGroupCount() {
        try {
            // Also used by both view builders to detect the last group for the bottom spacers.
            return filteredGroups.size();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    /**
     * Recycles the header view through its GroupViewHolder tag and applies the theme. The expander
     * icons, divider and spacer follow expansion state and position, and in FAVS mode every header
     * part is then forced to zero height.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        GroupViewHolder groupViewHolder;
        if (view == null) {
            view = inflater.inflate(R.layout.row_servers_exlv_group, parent, false);
            groupViewHolder = new GroupViewHolder();
            groupViewHolder.llMainContainer = view.findViewById(R.id.llMainContainer);
            groupViewHolder.llContentContainer = view.findViewById(R.id.llContentContainer);
            groupViewHolder.tvName = view.findViewById(R.id.tvName);
            groupViewHolder.ivExpanderDown = view.findViewById(R.id.ivExpanderDown);
            groupViewHolder.ivExpanderUp = view.findViewById(R.id.ivExpanderUp);
            groupViewHolder.vHDivider = view.findViewById(R.id.vHDivider);
            groupViewHolder.sMarginBottom = view.findViewById(R.id.sMarginBottom);
            view.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) view.getTag();
        }
        String group = (String) getGroup(groupPosition);
        groupViewHolder.llMainContainer.setThemedAppearance(theme);
        groupViewHolder.llContentContainer.setThemedAppearance(theme);
        if (group != null) {
            groupViewHolder.tvName.setText(group);
            groupViewHolder.tvName.setThemedAppearance(theme);
        }
        groupViewHolder.ivExpanderDown.setThemedAppearance(theme);
        groupViewHolder.ivExpanderUp.setThemedAppearance(theme);
        // Two arrow images stand for the two states; exactly one is visible at a time.
        groupViewHolder.ivExpanderDown.setVisibility(isExpanded ? View.GONE : View.VISIBLE);
        groupViewHolder.ivExpanderUp.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
        groupViewHolder.vHDivider.setThemedAppearance(theme);
        // The first header has nothing above it to separate, so its divider is hidden.
        groupViewHolder.vHDivider.setVisibility(groupPosition == 0 ? View.GONE : View.VISIBLE);
        // The spacer shows under the last header only while it is collapsed; when it is expanded,
        // the last child's spacer in getChildView takes over.
        groupViewHolder.sMarginBottom.setVisibility((groupPosition == getGroupCount() - 1) && !isExpanded ? View.VISIBLE : View.GONE);

        //handle fav view mode
        LinearLayout.LayoutParams divHLP = (LinearLayout.LayoutParams) groupViewHolder.vHDivider.getLayoutParams();
        divHLP.height = (viewMode == ViewMode.FAVS) ? 0 : CommonUtilities.dpToPx(context, 8);
        groupViewHolder.vHDivider.setLayoutParams(divHLP);

        LinearLayout.LayoutParams contentContainerLP = (LinearLayout.LayoutParams) groupViewHolder.llContentContainer.getLayoutParams();
        contentContainerLP.height = (viewMode == ViewMode.FAVS) ? 0 : LinearLayout.LayoutParams.WRAP_CONTENT;
        groupViewHolder.llContentContainer.setLayoutParams(contentContainerLP);

        LinearLayout.LayoutParams sMarginBottomLP = (LinearLayout.LayoutParams) groupViewHolder.sMarginBottom.getLayoutParams();
        sMarginBottomLP.height = (viewMode == ViewMode.FAVS) ? 0 : CommonUtilities.dpToPx(context, 5);
        groupViewHolder.sMarginBottom.setLayoutParams(sMarginBottomLP);

        // The row root is a direct child of the list, so its params are AbsListView.LayoutParams
        // rather than LinearLayout ones.
        AbsListView.LayoutParams grouViewPH = (AbsListView.LayoutParams) groupViewHolder.llMainContainer.getLayoutParams();
        grouViewPH.height = (viewMode == ViewMode.FAVS) ? 0 : LinearLayout.LayoutParams.WRAP_CONTENT;
        groupViewHolder.llMainContainer.setLayoutParams(grouViewPH);

        return view;
    }

    /**
     * Cached view lookups for one header row, stored in the row's tag.
     */
    private static class GroupViewHolder {
        ThemedLinearLayout llMainContainer;
        ThemedLinearLayout llContentContainer;
        ThemedTextView tvName;
        ThemedImageView ivExpanderDown;
        ThemedImageView ivExpanderUp;
        ThemedView vHDivider;
        Space sMarginBottom;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Only stores the theme and redraws; every view builder reapplies it on bind.
     */
    public void setTheme(int theme) {
        this.theme = theme;
        notifyDataSetChanged();
    }

    /**
     * Returns the live unfiltered list, not a copy.
     */
    public List<Map.Entry<String, List<Server>>> getOriginalGroups() {
        return groups;
    }

    /**
     * Clearing first empties the old list for anyone else holding it, including filteredGroups
     * while it is still the same object. The current mode's filter is then rerun over the new
     * data.
     */
    public void setGroups(List<Map.Entry<String, List<Server>>> groups) {
        this.groups.clear();
        this.groups = groups;
        this.filteredGroups = groups;
        setViewMode(viewMode);
    }

    public Server getSelectedItem() {
        return selectedServer;
    }

    /**
     * Positions refer to the filtered, displayed list. An invalid position clears the selection.
     * No redraw is requested here, so checkmarks update on the next bind.
     */
    public void setSelectedItem(int groupPosition, int childPosition) {
        try {
            this.selectedServer = filteredGroups.get(groupPosition).getValue().get(childPosition);
        } catch (Exception e) {
            this.selectedServer = null;
        }
    }

    /**
     * Loads from storage only on first use and afterwards returns the same set, so later changes
     * are seen only through this set.
     */
    public Set<Server> getFavoriteServers(Context context) {
        if (favoriteServers == null) {
            favoriteServers = CommonUtilities.getFavoriteServers(context);
        }
        return favoriteServers;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Builds filteredGroups from groups: an empty constraint keeps every server, while any
     * non-empty one keeps only favorites.
     */
    private class FavsFilter extends Filter {

        private Context context;

        public FavsFilter(Context context) {
            this.context = context;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Favorites are reread from storage on each run, which is why the star handler saves
            // before refiltering.
            Set<Server> favs = CommonUtilities.getFavoriteServers(context);
            List<Map.Entry<String, List<Server>>> filteredGroups = new ArrayList<>(groups.size());
            for (Map.Entry<String, List<Server>> group : groups) {
                List<Server> filteredChildren = new ArrayList<>(group.getValue().size());
                for (Server server : group.getValue()) {
                    if (constraint.length() == 0 || favs.contains(server)) {
                        filteredChildren.add(server);
                    }
                }
                // Groups left empty are dropped so no header appears without rows. For example, a
                // group of two servers with one favorite becomes that header with one server in
                // FAVS mode, and a group with no favorites disappears. This also drops groups that
                // were empty to begin with.
                if (!filteredChildren.isEmpty())
                    filteredGroups.add(new AbstractMap.SimpleEntry<>(group.getKey(), filteredChildren));
            }
            FilterResults filterResults = new FilterResults();
            filterResults.values = filteredGroups;
            filterResults.count = filteredGroups.size();
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter delivers this on the thread that started filtering, normally the UI thread,
            // so swapping the list and notifying here is ordered with drawing.
            filteredGroups = (List<Map.Entry<String, List<Server>>>) results.values;
            if (mCallbacks != null) {
                // The message depends on the mode, while show is true only when no group survived
                // filtering.
                String noDataMessage = context.getString(viewMode == ViewMode.FAVS ? R.string.no_available_favorite_servers : R.string.no_available_servers);
                mCallbacks.onShowNoDataAvailable(filteredGroups.isEmpty(), noDataMessage);
            }
            ServersExpandableListAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * Lets the host screen toggle its empty-state message after each filter pass.
     */
    public static interface Callbacks {
        void onShowNoDataAvailable(boolean show, String message);
    }

    /**
     * One per recycled row view. Besides view lookups, it owns that row's current latency test
     * thread and the two latency preferences copied from the adapter.
     */
    private static class ChildViewHolder {
        ThemedView vHDividerLeft;
        ThemedView vHDividerMiddle;
        ThemedView vHDividerRight;
        ThemedLinearLayout llMainContainer;
        ThemedCheckedTextView text1;
        ImageView ivPrimaryFlag;
        ImageView ivSecondaryFlag;
        ImageView ivFav;
        LinearLayout llLatencyContainer;
        ThemedTextView tvLatencyValue;
        ProgressBar pbLatency;
        Space sMarginBottom;

        private final boolean isLatencyTestDisabled;
        private final boolean isLatencyTestEnabledOnlyForFavorites;

        /**
         * Being true, the LOADING message keeps the spinner hidden, so a running test shows
         * nothing until results arrive.
         */
        private static final boolean ALWAYS_HIDE_LATENCY_TEST_PROGRESS = true;

        /**
         * The test bound to whatever server this row currently shows; every bind replaces it.
         */
        private Server.LatencyTestThread thread;

        public ChildViewHolder(boolean isLatencyTestDisabled, boolean isLatencyTestEnabledOnlyForFavorites) {
            this.isLatencyTestDisabled = isLatencyTestDisabled;
            this.isLatencyTestEnabledOnlyForFavorites = isLatencyTestEnabledOnlyForFavorites;
        }

        /**
         * Interrupting only requests that the previous test stop; its handler is still attached to
         * this holder's views.
         */
        private void interruptLatencyThread() {
            try {
                if (this.thread != null) {
                    this.thread.interrupt();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Stops the previous test and builds a handler on the main looper, so all view updates run
         * on the UI thread. The new thread is created but not started; testLatency decides whether
         * to start it or feed it a cached value.
         */
        private void initLatencyThread(final Context context, final Server server, final Map<String, Double> cachedLatencies) {
            interruptLatencyThread();
            final Server.LatencyTestHandler handler = new Server.LatencyTestHandler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Messages arriving after isInvalidated reports true are dropped and do not
                    // touch the row's views.
                    if (isInvalidated()) {
                        return;
                    }
                    switch (msg.what) {
                        // test started
                        case Server.LatencyTestHandler.Command.LOADING: {
                            llLatencyContainer.setVisibility(View.VISIBLE);
                            tvLatencyValue.setVisibility(View.GONE);
                            pbLatency.setVisibility(ALWAYS_HIDE_LATENCY_TEST_PROGRESS ? View.GONE : View.VISIBLE);
                            break;
                        }
                        // test finished, obj holds the latency
                        case Server.LatencyTestHandler.Command.LATENCY_RESULTS: {
                            llLatencyContainer.setVisibility(View.VISIBLE);
                            tvLatencyValue.setVisibility(View.VISIBLE);
                            pbLatency.setVisibility(View.GONE);
                            try {
                                // A non-Double payload throws ClassCastException and lands in the
                                // catch, which shows "-". A good value is cached under the host,
                                // so later binds of that host skip the test.
                                Double latency = (Double) msg.obj;
                                if (cachedLatencies != null) {
                                    cachedLatencies.put(server.getHost(), latency);
                                }
                                tvLatencyValue.setText(latency != null ?
                                        context.getString(R.string.ping_value, latency) :
                                        "-");
                            } catch (Exception e) {
                                tvLatencyValue.setText("-");
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                }
            };
            thread = new Server.LatencyTestThread(server, handler, cachedLatencies.get(server.getHost()));
        }

        /**
         * If testing is disabled, or limited to favorites and this server isn't one, any running
         * test is stopped and the latency area hidden. Otherwise a fresh thread is prepared for
         * this server. For example, a row recycled from host A to host B interrupts A's test and
         * starts or replays B's.
         */
        private void testLatency(Context context, Server server, Map<String, Double> cachedLatencies, Set<Server> favs) {
            if (isLatencyTestDisabled || (isLatencyTestEnabledOnlyForFavorites && !favs.contains(server))) {
                interruptLatencyThread();
                llLatencyContainer.setVisibility(View.GONE);
                return;
            }
            initLatencyThread(context, server, cachedLatencies);

            // A cached value is replayed as a LATENCY_RESULTS message rather than set directly. It
            // goes through the same handler path, which caches it again and formats it, and it is
            // queued to show after the current bind.
            Double cachedLatency = cachedLatencies == null ? null : cachedLatencies.get(server.getHost());
            if (cachedLatency != null) {
                Message msg = new Message();
                msg.what = Server.LatencyTestHandler.Command.LATENCY_RESULTS;
                msg.obj = cachedLatency;
                this.thread.getHandler().sendMessage(msg);
            } else {
                if (this.thread != null)
                    this.thread.start();
            }
        }

        @SuppressWarnings("ConstantConditions")
        static void setRoundedBitmapDrawable(Context context, ImageView imageView, Integer imageId) {
            RoundedBitmapDrawable roundedBitmapDrawable = null;
            try {
                Resources resources = context.getResources();
                if (imageId != null) {
                    Bitmap src = BitmapFactory.decodeResource(resources, imageId);
                    roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(resources, src);
                    roundedBitmapDrawable.setCornerRadius(CommonUtilities.dpToPx(context, 10));
                    imageView.setImageDrawable(roundedBitmapDrawable);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                imageView.setVisibility(roundedBitmapDrawable == null ? View.GONE : View.VISIBLE);
            }
        }
    }
}
