/*
 * Leanback browse screen listing VPN servers grouped under row headers, with a title checkbox that
 * switches between favourites and all saved servers. onCreate enqueues a server-list request with
 * ApiClientService and hands it the inner ApiResultReceiver. A successful reply is saved, and
 * loadUi rebuilds the rows from stored data; failures also end in loadUi, so stored servers or a
 * placeholder still appear. loadUi groups servers by header name, adds one PageRow per group and
 * registers a factory that turns the selected row into a ServersGridFragment, whose clicks go to
 * the host's Callbacks.
 */
package ac.vpn.androidapp.ui.fragments;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.fragments.ThemedAppearanceSetter;
import ac.vpn.androidapp.themed.ThemedHeaderItem;
import ac.vpn.androidapp.themed.ThemedHeaderPresenterSelector;
import ac.vpn.androidapp.themed.ThemedListRowPresenter;
import ac.vpn.androidapp.themed.wrappers.BackgroundManagerThemedWrapper;
import ac.vpn.androidapp.utils.ApiClientService;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.utils.FragmentUtils;
import ac.vpn.androidapp.utils.Server;
import ac.vpn.androidapp.utils.TvCommonUtilities;
import ac.vpn.androidapp.views.ServerLocationsThemedTitleView;
import ac.vpn.androidapp.views.ThemedCheckBox;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.PageRow;
import androidx.leanback.widget.Row;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

/*
    A Callback needs to be implemented!

    uses Server.class
    uses CommonUtilities.class
*/
public class TvServerLocationsFragment extends BrowseSupportFragment implements ThemedAppearanceSetter, ServersGridFragment.Callbacks, ServerLocationsThemedTitleView.ShowFavOnlyListener {
    /**
     * Name-based UUID of the class name, so the tag string is identical on every launch and can be
     * used to look this fragment up again.
     */
    public static final String FRAGMENT_TAG = UUID.nameUUIDFromBytes(TvServerLocationsFragment.class.getName().getBytes()).toString();
    public static final String ARGS_SERVER = "ac.vpn.androidapp.args.server";
    public static final String ARGS_CACHED_LATENCIES = "ac.vpn.androidapp.args.cached_latencies";
    /**
     * Only read in onInflateTitleView; newInstance never writes it.
     */
    private static final String ARGS_SHOW_FAV_ONLY = "ac.vpn.androidapp.args.show_fav_only";

    /**
     * Built in onActivityCreated and cleared in onDestroy; onStart, onStop and setThemedAppearance
     * all assume it is set.
     */
    private BackgroundManagerThemedWrapper mBackgroundManager;
    /**
     * Host listener resolved in onAttach; may be null, so clicks are forwarded only when it
     * exists.
     */
    private Callbacks mCallbacks;
    private ArrayObjectAdapter mRowsAdapter;
    private Server mSelectedServer;
    /**
     * Header name to that group's servers, in the order produced by sortServersIntoMap; createRows
     * and selectCurrentRow both iterate it, so row positions follow this order.
     */
    private LinkedHashMap<String, List<Server>> data;
    private ServerLocationsThemedTitleView mTitleView;

    /**
     * Created in onCreate before the request that carries it is enqueued, and cleared in onDetach.
     */
    private ApiResultReceiver apiResultReceiver;

    public interface Callbacks {
        void onItemClicked(Server item);
    }

    /**
     * Stores only the server to preselect; ARGS_SHOW_FAV_ONLY is absent, so the title checkbox
     * starts unchecked (see onInflateTitleView).
     */
    public static TvServerLocationsFragment newInstance(Server server) {
        TvServerLocationsFragment fragment = new TvServerLocationsFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARGS_SERVER, server);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallbacks = FragmentUtils.castToCallbackInterface(this, Callbacks.class);
    }

    @Override
    public View onInflateTitleView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        mTitleView = (ServerLocationsThemedTitleView) inflater.inflate(R.layout.server_locations_custom_title, parent, false);

        // No arguments at all means favourites-only, but with arguments and no flag getBoolean
        // defaults to false, so a fragment made by newInstance starts by showing all servers.
        boolean favoritesOnly = (getArguments() == null || getArguments().getBoolean(ARGS_SHOW_FAV_ONLY));
        ThemedCheckBox favOnly = mTitleView.findViewById(R.id.show_fav_only);
        favOnly.setChecked(favoritesOnly);
        mTitleView.changeFavOnlyText(favoritesOnly);
        mTitleView.setShowFavOnlyListener(this);

        return mTitleView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Handler is bound to the looper of the thread running onCreate, so results are posted
        // back to that thread.
        apiResultReceiver = new ApiResultReceiver(new Handler(), new ApiClientService.NoRetryRetryPolicy());
        getServerList(CommonUtilities.useChinaServerList(getContext()));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The background manager has to exist before setThemedAppearance, which calls into it.
        prepareBackgroundManager();
        setupUi();
        setThemedAppearance(CommonUtilities.getTheme(getContext()));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (view instanceof ViewGroup) {
            // The progress bar is added to the layout only when the root is a FrameLayout, but it
            // is handed to the progress bar manager in either case.
            setProgressBarView((ViewGroup) view);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        mBackgroundManager.restore();
    }

    @Override
    public void onStop() {
        mBackgroundManager.release();
        super.onStop();
    }

    @Override
    public void onDetach() {
        try {
            if (apiResultReceiver != null) {
                // Clears the listener installed by the receiver's constructor and drops the
                // receiver reference.
                apiResultReceiver.setReceiver(null);
                apiResultReceiver = null;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        mBackgroundManager = null;
        super.onDestroy();
    }

    private void getServerList(boolean forChina) {
        // Skips the request when the fragment is not attached or its activity is finishing, since
        // the intent and enqueue need a live context.
        if (!isAdded() || getActivity() == null || getActivity().isFinishing() || getContext() == null) {
            return;
        }

        Intent intent = new Intent(getContext(), ApiClientService.class);
        intent.putExtra("ac.vpn.androidapp.command", ApiClientService.Command.GET_SERVER_LIST);
        intent.putExtra("ac.vpn.androidapp.for_china", forChina);
        // The receiver travels in the intent so the service can report the outcome back to this
        // fragment.
        intent.putExtra("ac.vpn.androidapp.result_receiver", apiResultReceiver);
        ApiClientService.enqueueWork(getContext(), intent);
    }

    private void setProgressBarView(ViewGroup container) {
        ProgressBar progressBar = new ProgressBar(container.getContext(), null, android.R.attr.progressBarStyleLarge);
        Drawable indeterminateDrawable = progressBar.getIndeterminateDrawable();
        // A lighting filter multiplies by black and adds the blue colour, so the spinner is drawn
        // in that blue regardless of its default tint.
        indeterminateDrawable.setColorFilter(new LightingColorFilter(Color.BLACK,
                ContextCompat.getColor(getContext(), R.color.blue)));

        if (container instanceof FrameLayout) {
            container.addView(progressBar, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
            ));
        }

        getProgressBarManager().setProgressBarView(progressBar);
    }

    private void prepareBackgroundManager() {
        mBackgroundManager = new BackgroundManagerThemedWrapper.Builder(getActivity())
                .setThemedSingleColor(R.color.light_colorPrimaryDark, R.color.dark_colorPrimaryDark)
                .setThemedSingleDrawable(R.drawable.bg_light_color_primary, R.drawable.bg_dark_color_primary)
                .build();
    }

    private void setupUi() {
        setHeadersState(HEADERS_ENABLED);
        setHeadersTransitionOnBackEnabled(true);
        setBadgeDrawable(ContextCompat.getDrawable(getContext(), R.drawable.logo_badge));
        setTitle(null);

        prepareEntranceTransition();
    }

    /**
     * Chooses servers from stored favourites or the stored full list, never from the network. An
     * empty choice swaps in a placeholder fragment; otherwise rows are rebuilt and a new grid
     * factory is registered.
     */
    private void loadUi(boolean favoritesOnly) {
        List<Server> servers = null;

        if (favoritesOnly) {
            Set<Server> favoriteServers = CommonUtilities.getFavoriteServers(getContext());

            if (favoriteServers != null && !favoriteServers.isEmpty()) {
                servers = new ArrayList<>(favoriteServers);
            }
        } else {
            servers = TvCommonUtilities.getSavedServers(getContext(), CommonUtilities.useChinaServerList(getContext()));
        }

        if (servers == null || servers.isEmpty()) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Whether the full stored list has entries decides which placeholder is shown.
            boolean hasSavedServers = !TvCommonUtilities.getSavedServers(getContext(), CommonUtilities.useChinaServerList(getContext())).isEmpty();

            // Favourites-only with no favourites but stored servers: the checkbox is unchecked and
            // the missing-favourites screen shown; every other empty case, including an empty full
            // list, gets the sync error screen.
            if (favoritesOnly && hasSavedServers) {
                mTitleView.setChecked(false);
                fragmentTransaction.replace(R.id.flMissingFavoritesFragment, new MissingFavoritesFragment());
            } else {
                fragmentTransaction.replace(R.id.flErrorFragment, new SyncErrorFragment());
            }
            try {
                // commit throws once the activity state is saved; the fallback allows state loss
                // so the placeholder still appears.
                fragmentTransaction.commit();
            } catch (Exception ex) {
                try {
                    fragmentTransaction.commitAllowingStateLoss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return;
        }

        data = convertData(servers);
        setupRowAdapter();

        // A fresh latency map is created each time the rows are rebuilt, and every grid built by
        // this factory shares that one map.
        getMainFragmentRegistry().registerFragment(PageRow.class,
                new PageRowFragmentFactory(data, getSelectedServer(), new ConcurrentHashMap<String, Double>()));
    }

    private void setupRowAdapter() {
        mRowsAdapter = new ArrayObjectAdapter(new ThemedListRowPresenter(CommonUtilities.getTheme(getContext())));
        setAdapter(mRowsAdapter);

        // Headers must be added before the entrance transition and selection, since
        // selectCurrentRow indexes into these rows.
        createRows();
        startEntranceTransition();
        selectCurrentRow();
    }

    private void createRows() {
        for (Map.Entry<String, List<Server>> entry : data.entrySet()) {
            mRowsAdapter.add(new PageRow(new ThemedHeaderItem(entry.getKey())));
        }
    }

    /**
     * Walks groups in map order, counting one per group; break only leaves the inner loop, so if
     * the argument server appears in several groups the last one's index wins. Example: groups A,
     * B, C with the server in B gives position 1. No match or no arguments leaves position 0.
     */
    private void selectCurrentRow() {
        int i = 0;
        int selectedPosition = 0;
        for (Map.Entry<String, List<Server>> entry : data.entrySet()) {
            for (Server server : entry.getValue()) {
                if ((server != null) && server.equals(getArguments() != null ? getArguments().getParcelable(ARGS_SERVER) : null)) {
                    selectedPosition = i;
                    break;
                }
            }
            i++;
        }
        try {
            setSelectedPosition(selectedPosition);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setThemedAppearance(int theme) {
        // Theme 1 uses a white brand colour; any other value uses the dark primary colour.
        setBrandColor(ContextCompat.getColor(getContext(),
                theme == 1 ? R.color.tv_white : R.color.dark_colorPrimaryDark));

        mBackgroundManager.setThemedDrawable(theme);
        setHeaderPresenterSelector(new ThemedHeaderPresenterSelector(theme));
    }

    @Override
    public void onItemClicked(Server item) {
        if (item == null) {
            return;
        }

        if (mCallbacks != null) {
            mCallbacks.onItemClicked(item);
        }
    }

    /**
     * An argument server is cached in mSelectedServer, but the default server is returned without
     * caching, so it is looked up again on every call while no argument server exists.
     */
    public Server getSelectedServer() {
        if (mSelectedServer == null) {
            mSelectedServer = getArguments() != null ? getArguments().getParcelable(ARGS_SERVER) : null;

            if (mSelectedServer == null) {
                return TvCommonUtilities.getDefaultServer(getContext(), CommonUtilities.useChinaServerList(getContext()));
            }
        }
        return mSelectedServer;
    }

    private LinkedHashMap<String, List<Server>> convertData(List<Server> servers) {
        return TvCommonUtilities.sortServersIntoMap(servers);
    }

    @Override
    public void onTitleCheckedChanged(boolean favoritesOnly) {
        // Rebuilds from stored data only; toggling the checkbox does not refetch.
        loadUi(favoritesOnly);
    }

    private static class PageRowFragmentFactory extends FragmentFactory {
        private ConcurrentHashMap<String, Double> cachedLatencies;
        private Map<String, List<Server>> data;
        private Server selectedServer;

        PageRowFragmentFactory(Map<String, List<Server>> data, Server selectedServer, ConcurrentHashMap<String, Double> cachedLatencies) {
            this.data = data;
            this.selectedServer = selectedServer;
            this.cachedLatencies = cachedLatencies;
        }

        @Override
        public Fragment createFragment(Object rowObj) {
            // Rows are matched back to their servers by header name, so group names must be
            // unique.
            String key = ((Row) rowObj).getHeaderItem().getName();

            List<Server> servers = data.get(key);

            // A header with no matching non-empty list aborts fragment creation.
            if (servers == null || servers.isEmpty()) {
                throw new IllegalArgumentException(String.format("Invalid row %s", rowObj));
            }

            return ServersGridFragment.newInstance(servers, selectedServer, cachedLatencies);
        }
    }

    private class ApiResultReceiver extends ApiClientService.RestResultReceiver {
        /**
         * Retries made so far and the wait before the next one; resetCurrentRetryParams sets them
         * to 0 and the policy's initial delay.
         */
        private int retryCount;
        private long retryDelay;
        private ApiClientService.RetryPolicy retryPolicy;

        /**
         * Without a policy shouldRetry is false, so every failure goes straight to requestFailed.
         */
        public ApiResultReceiver(Handler handler) {
            super(handler, null);
            // The resultReceiver field initializer runs right after super returns, so the listener
            // is already set here.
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

        private ApiClientService.RestResultReceiver.Receiver resultReceiver = new ApiClientService.RestResultReceiver.Receiver() {
            @Override
            public void onReceiveResult(int resultCode, final Bundle resultData) {
                switch (resultCode) {
                    // Success code: a null bundle is ignored, and a missing HTTP body returns
                    // without reloading the UI.
                    case 100:
                        if (resultData == null) {
                            break;
                        }
                        // resultData:
                        // command, isForChina, jsonList
                        if (resultData.getString("ac.vpn.androidapp.request_http_result") == null) {
                            return;
                        }

                        // get values from bundle
                        ApiClientService.Command command = (ApiClientService.Command) resultData.getSerializable("ac.vpn.androidapp.command");

                        if (command != null && command.equals(ApiClientService.Command.GET_SERVER_LIST)) {
                            // The China flag counts only when the key is present and true;
                            // otherwise the servers are saved with false.
                            boolean isForChinaKeyExists = resultData.containsKey("ac.vpn.androidapp.for_china");
                            boolean isForChina = resultData.getBoolean("ac.vpn.androidapp.for_china", false);

                            JSONArray jsonArray = TvCommonUtilities.stringToJsonArray(resultData.getString("ac.vpn.androidapp.request_http_result"), true);

                            // save servers
                            TvCommonUtilities.saveServers(getContext(), jsonArray, isForChinaKeyExists && isForChina);
                        }

                        // Reloads for any command, using the checkbox state, or all servers if the
                        // title view does not exist yet.
                        loadUi(mTitleView != null && mTitleView.isChecked());
                        break;
                    // Code 0 is ignored.
                    case 0:
                        break;
                    case -100:
                        // retryCount is incremented before the limit check, so with a maximum of 3
                        // the first three failures retry and the fourth calls requestFailed.
                        if (shouldRetry() && ++retryCount <= getRetryPolicy().getMaxRetries()) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The failed request's command and China flag are read from
                                    // its result bundle and reissued through getServerList, which
                                    // checks again that the fragment is attached.
                                    if (resultData != null) {
                                        // get values from bundle
                                        ApiClientService.Command command = (ApiClientService.Command) resultData.getSerializable("ac.vpn.androidapp.command");

                                        if (command != null && command.equals(ApiClientService.Command.GET_SERVER_LIST)) {
                                            boolean isForChinaKeyExists = resultData.containsKey("ac.vpn.androidapp.for_china");
                                            boolean isForChina = resultData.getBoolean("ac.vpn.androidapp.for_china", false);

                                            getServerList(isForChinaKeyExists && isForChina);
                                        }
                                    }
                                }
                            }, retryDelay);


                            // Backoff grows geometrically: with an initial delay of 1000 ms and
                            // multiplier 2 the waits are 1000, 2000, then 4000 ms.
                            retryDelay = retryDelay * getRetryPolicy().getRetryBackoffMultiplier();
                        } else {
                            requestFailed();
                        }
                        break;
                    // Any unrecognised code is treated as a failure.
                    default:
                        requestFailed();
                        break;
                }
            }
        };

        /**
         * Resets retry state, then shows whatever is stored, or a placeholder if nothing is.
         */
        private void requestFailed() {
            resetCurrentRetryParams();
            loadUi(mTitleView != null && mTitleView.isChecked());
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

        private void resetCurrentRetryParams() {
            retryCount = 0;
            // With no policy the delay stays 0.
            retryDelay = shouldRetry() ? getRetryPolicy().getInitialRetryDelayMillis() : 0;
        }
    }
}
