/*
 * Runs the app's main screen: a bottom bar of five tabs, each of which swaps a fresh fragment into
 * a single container when selected, plus theme handling and a badge that flags unseen news.
 * onCreate resets some stored values, builds the tabs, selects the saved tab, applies the theme,
 * and then either asks ApiClientService for news or checks the cached news list. News replies come
 * back through the inner result receiver, which stores the reply, sets the news tab badge, and
 * retries failed requests with a growing delay. Fragments report back through the implemented
 * callbacks to change theme, jump to the connect tab or clear the news badge.
 */
package ac.vpn.androidapp.activities;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.VpnAcApplication;
import ac.vpn.androidapp.adapters.NewsAdapter;
import ac.vpn.androidapp.fragments.AdvancedTabFragment;
import ac.vpn.androidapp.fragments.ConnectTabFragment;
import ac.vpn.androidapp.fragments.HelpTabFragment;
import ac.vpn.androidapp.fragments.NewsTabFragment;
import ac.vpn.androidapp.fragments.PreferencesTabFragment;
import ac.vpn.androidapp.fragments.ThemedAppearanceSetter;
import ac.vpn.androidapp.utils.ApiClientService;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.views.TabView;
import ac.vpn.androidapp.views.ThemedRelativeLayout;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

public class MainActivity extends BaseActivity implements PreferencesTabFragment.Callbacks,
        NewsTabFragment.Callbacks, ThemedAppearanceSetter {

    /**
     * Bundle key under which the selected tab index is saved and restored.
     */
    private static final String INSTANCE_STATE_SELECTED_TAB_POSITION = "selected_tab";

    private TabLayout tabLayout;
    private ThemedRelativeLayout rlMainContainer;
    /**
     * Created in onCreate and detached in onDestroy, so it lives exactly as long as this activity.
     */
    private ApiClientService.RestResultReceiver apiResultReceiver;

    /**
     * Per tab: icon for light theme, icon for dark theme, tab title
     */
    private final int[][] tabsDetails = new int[][]{
            {R.drawable.light_ic_connect_v2, R.drawable.dark_ic_connect_v2, R.string.tab_connect},
            {R.drawable.light_ic_prefs_v2, R.drawable.dark_ic_prefs_v2, R.string.tab_prefs},
            {R.drawable.light_ic_advanced_v2, R.drawable.dark_ic_advanced_v2, R.string.tab_advanced},
            {R.drawable.light_ic_news_v2, R.drawable.dark_ic_news_v2, R.string.tab_news},
            {R.drawable.light_ic_help_v2, R.drawable.dark_ic_help_v2, R.string.tab_help}
    };

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Requests a 32-bit RGBA pixel format for the window surface once it is attached.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // NoRetryRetryPolicy is a non-null policy, so shouldRetry() is true and the number of
        // retries is decided only by that policy's getMaxRetries().
        apiResultReceiver = new ApiResultReceiver(new Handler(),
                new ApiClientService.NoRetryRetryPolicy());

        // Written as true on every creation, so any value stored earlier is overwritten.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("netchangereconnect", true).apply();

        // Remove temporary connect data
        CommonUtilities.clearTmpConnectData(this);

        // The flag is stored, so two separate checks are needed: the first raises it after an
        // update, and the second also acts on a flag left raised by an earlier run. In both cases
        // the sync timestamp is cleared and the flag ends up false.
        if (CommonUtilities.isInstallFromUpdate(this) &&
                !CommonUtilities.shouldClearServersSyncTsIfInstallFromUpdate(this)) {
            CommonUtilities.setShouldClearServersSyncTsIfInstallFromUpdate(this, true);
        }
        if (CommonUtilities.shouldClearServersSyncTsIfInstallFromUpdate(this)) {
            CommonUtilities.clearServersSyncTS(this);
            CommonUtilities.setShouldClearServersSyncTsIfInstallFromUpdate(this, false);
        }

        // Location info from a previous session is dropped, and the progress indicator is set so
        // it is not hidden while the location is computed again.
        CommonUtilities.clearLastKnownLocationInfo(this);
        CommonUtilities.setProgressWhileComputingLocationInfoHidden(this, false);

        rlMainContainer = findViewById(R.id.rlMainContainer);

        tabLayout = findViewById(R.id.tabs);
        // The listener is registered before addTabs, so the automatic selection of the first added
        // tab already creates the connect fragment.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                if (tab == null) {
                    return;
                }

                Tag tabTag = (Tag) tab.getTag();
                // A tab without a class or a non-empty tag cannot be shown, so it is ignored.
                if (tabTag == null || tabTag.getClz() == null || TextUtils.isEmpty(tabTag.getTag())) {
                    return;
                }

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                // Every selection creates a new fragment instance; the string tag lets the
                // fragment manager look the fragment up by name later.
                fragmentTransaction.replace(R.id.flContainer,
                        Fragment.instantiate(MainActivity.this, tabTag.getClz().getName()),
                        tabTag.getTag());

                // commit() throws if the activity state has already been saved;
                // commitAllowingStateLoss() is the fallback, and a second failure is only logged.
                try {
                    fragmentTransaction.commit();
                } catch (Exception exc) {
                    exc.printStackTrace();
                    try {
                        fragmentTransaction.commitAllowingStateLoss();
                    } catch (Exception exc2) {
                        exc2.printStackTrace();
                    }
                }

                // The selected state is mirrored onto the custom view, which TabLayout does not
                // style itself.
                TabView customView = (TabView) tab.getCustomView();
                if (customView != null) {
                    customView.setSelected(true);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tab == null) {
                    return;
                }
                TabView customView = (TabView) tab.getCustomView();
                if (customView != null) {
                    customView.setSelected(false);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });

        addTabs();

        // Defaults to tab 0 on a fresh start; selecting tab 0 again is a reselect and therefore a
        // no-op.
        int selectedTab = 0;
        if (savedInstanceState != null) {
            selectedTab = savedInstanceState.getInt(INSTANCE_STATE_SELECTED_TAB_POSITION, 0);
        }
        TabLayout.Tab currTab = tabLayout.getTabAt(selectedTab);
        if (currTab != null) {
            currTab.select();
        }

        setThemedAppearance(CommonUtilities.getTheme(this));

        List<NewsAdapter.NewsModel> cachedNews = CommonUtilities.getSavedNews(this);
        // News is fetched when a sync is due or there is no cache; otherwise only the cached list
        // is checked for unseen items.
        if (CommonUtilities.isNewsSyncNeeded(this) || cachedNews == null || cachedNews.isEmpty()) {
            getNews();
        } else {
            notifyIfNewNews(cachedNews);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is copied in by onNewIntent. Resetting it after jumping to the connect tab
        // means each request switches tabs only once, not on every resume.
        if (getIntent().getBooleanExtra("ac.vpn.androidapp.show_info", false)) {
            if (tabLayout != null) {
                TabLayout.Tab currTab = tabLayout.getTabAt(0);
                if (currTab != null) {
                    currTab.select();
                }
            }
            getIntent().putExtra("ac.vpn.androidapp.show_info", false);
        }

        if (!CommonUtilities.isNetworkAvailable(this)) {
            // This is only a warning; nothing is blocked when the network is down.
            Toast.makeText(this, getString(R.string.no_network_connection_available), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only a true value is copied onto the stored intent, so a later intent without the extra
        // cannot cancel a pending request.
        if (intent.getBooleanExtra("ac.vpn.androidapp.show_info", false)) {
            getIntent().putExtra("ac.vpn.androidapp.show_info",
                    intent.getBooleanExtra("ac.vpn.androidapp.show_info", false));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (tabLayout != null) {
            // The index is stored before super saves fragment state, so it ends up in the same
            // bundle.
            outState.putInt(INSTANCE_STATE_SELECTED_TAB_POSITION, tabLayout.getSelectedTabPosition());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        int selectedTab = 0;
        if (savedInstanceState != null) {
            // This runs after onCreate, so the saved tab is selected a second time; if it is
            // already selected, that is a reselect and nothing happens.
            selectedTab = savedInstanceState.getInt(INSTANCE_STATE_SELECTED_TAB_POSITION, 0);
        }

        if (tabLayout != null) {
            TabLayout.Tab currTab = tabLayout.getTabAt(selectedTab);
            if (currTab != null) {
                currTab.select();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unhooks the callback so replies that arrive after destruction are not handled by this
        // activity.
        apiResultReceiver.setReceiver(null);
        apiResultReceiver = null;

        super.onDestroy();
    }

    /**
     * The indices 0 to 4 passed to createTabView must match the row order of tabsDetails, and
     * onNewsVisualized and notifyIfNewNews find the news tab by the class stored in its Tag.
     */
    private void addTabs() {
        TabLayout.Tab connectTab = tabLayout.newTab()
                .setCustomView(createTabView(0))
                .setTag(new Tag(ConnectTabFragment.class, "connect_tab"));
        tabLayout.addTab(connectTab);

        TabLayout.Tab prefsTab = tabLayout.newTab()
                .setCustomView(createTabView(1))
                .setTag(new Tag(PreferencesTabFragment.class, "preferences_tab"));
        tabLayout.addTab(prefsTab);

        TabLayout.Tab moreTab = tabLayout.newTab()
                .setCustomView(createTabView(2))
                .setTag(new Tag(AdvancedTabFragment.class, "advanced_tab"));
        tabLayout.addTab(moreTab);

        TabLayout.Tab newsTab = tabLayout.newTab()
                .setCustomView(createTabView(3))
                .setTag(new Tag(NewsTabFragment.class, "news_tab"));
        tabLayout.addTab(newsTab);

        TabLayout.Tab helpTab = tabLayout.newTab()
                .setCustomView(createTabView(4))
                .setTag(new Tag(HelpTabFragment.class, "help_tab"));
        tabLayout.addTab(helpTab);
    }

    /**
     * runOnUiThread runs the block at once when it is called on the UI thread, as it is from
     * onCreate, so the view has its icons and title before it is returned.
     */
    private View createTabView(int tabIdx) {
        TabView tabView = new TabView(this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tabView.setIconResource(tabsDetails[tabIdx][0], tabsDetails[tabIdx][1]);
                tabView.setTitle(tabsDetails[tabIdx][2]);
                tabView.setHasNewInfo(false);
            }
        });

        return tabView;
    }

    /**
     * The application-wide theme is stored first, then the activity window, status bar and views
     * are updated, and finally the visible fragment.
     */
    @Override
    public void onThemeChanged(int newTheme) {
        ((VpnAcApplication) getApplication()).setAppTheme(newTheme);
        setActivityTheme(newTheme);
        setStatusBarColor(newTheme);
        setThemedAppearance(newTheme);

        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.flContainer);
        // Only the fragment now in the container is updated; fragments created later get the theme
        // when they are built.
        if (currentFragment != null && currentFragment.isAdded() &&
                currentFragment instanceof ThemedAppearanceSetter) {
            final ThemedAppearanceSetter themedFragment = (ThemedAppearanceSetter) currentFragment;
            themedFragment.setThemedAppearance(newTheme);
        }
    }

    @Override
    public void onRequestGoToConnectTab() {
        // Index 0 is the connect tab, as laid out by addTabs.
        TabLayout.Tab currTab = tabLayout.getTabAt(0);
        if (currTab != null) {
            currTab.select();
        }
    }

    @Override
    public void setThemedAppearance(int newTheme) {
        // Any value other than LIGHT gets the dark background, so unknown theme values fall back
        // to dark.
        if (newTheme != PreferencesTabFragment.Theme.LIGHT) {
            tabLayout.setBackgroundColor(ContextCompat.getColor(MainActivity.this,
                    R.color.dark_colorPrimaryDark));
        } else {
            tabLayout.setBackgroundColor(ContextCompat.getColor(MainActivity.this,
                    R.color.light_colorAccent));
        }

        rlMainContainer.setThemedAppearance(newTheme);

        setTabsThemedAppearance(newTheme);
    }

    /**
     * Tabs that are missing or have no custom view are skipped rather than failing.
     */
    private void setTabsThemedAppearance(int newTheme) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab currTab = tabLayout.getTabAt(i);
            if (currTab == null) {
                continue;
            }

            TabView tabView = (TabView) currTab.getCustomView();
            if (tabView != null) {
                tabView.setThemedAppearance(newTheme);
            }
        }
    }

    /**
     * Clears the badge on the first tab whose Tag holds NewsTabFragment and then stops searching.
     */
    @Override
    public void onNewsVisualized() {
        if (tabLayout == null) {
            return;
        }

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab currTab = tabLayout.getTabAt(i);
            if (currTab == null) {
                continue;
            }

            Tag tabTag = (Tag) currTab.getTag();
            if (tabTag == null || !NewsTabFragment.class.equals(tabTag.getClz())) {
                continue;
            }

            View customView = currTab.getCustomView();
            if (customView != null && customView instanceof TabView) {
                TabView tabView = (TabView) customView;
                tabView.setHasNewInfo(false);
            }
            break;
        }
    }

    /**
     * The badge is set as soon as any item's id is above the stored last-seen id. For example,
     * with last-seen 12 and ids 10 and 15, item 15 sets it and the loop ends. This method never
     * clears the badge, and any exception is only logged.
     */
    private void notifyIfNewNews(List<NewsAdapter.NewsModel> newsList) {
        try {
            int highestVisualizedNewsId = CommonUtilities.getLastSeenNewsId(this);

            for (NewsAdapter.NewsModel currNews : newsList) {
                if (currNews == null) {
                    continue;
                }

                if (currNews.getId() > highestVisualizedNewsId) {
                    for (int i = 0; i < tabLayout.getTabCount(); i++) {
                        TabLayout.Tab currTab = tabLayout.getTabAt(i);
                        if (currTab == null) {
                            continue;
                        }

                        Tag tabTag = (Tag) currTab.getTag();
                        if (tabTag == null || !NewsTabFragment.class.equals(tabTag.getClz())) {
                            continue;
                        }

                        View customView = currTab.getCustomView();
                        if (customView != null && customView instanceof TabView) {
                            TabView tabView = (TabView) customView;
                            tabView.setHasNewInfo(true);
                        }
                        break;
                    }
                    break;
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    private void getNews() {
        // No request is queued once the activity is finishing.
        if (isFinishing()) {
            return;
        }

        Intent intent = new Intent(this, ApiClientService.class);
        // The shared receiver is sent along with the command, so the service can report back
        // through it.
        intent.putExtra("ac.vpn.androidapp.command", ApiClientService.Command.GET_NEWS);
        intent.putExtra("ac.vpn.androidapp.result_receiver", apiResultReceiver);
        ApiClientService.enqueueWork(this, intent);
    }

    /**
     * Turns service result codes into news handling and keeps the retry state (count and delay)
     * between failed attempts.
     */
    private class ApiResultReceiver extends ApiClientService.RestResultReceiver {
        private ApiClientService.RestResultReceiver.Receiver resultReceiver =
                new ApiClientService.RestResultReceiver.Receiver() {
                    @Override
                    public void onReceiveResult(int resultCode, Bundle resultData) {
                        // 100 carries the HTTP body, -100 can be retried, 0 is ignored, and every
                        // other code resets the retry state.
                        switch (resultCode) {
                            case 100:
                                if (resultData == null) {
                                    return;
                                }

                                String result = resultData.getString(
                                        "ac.vpn.androidapp.request_http_result");
                                if (result == null) {
                                    return;
                                }

                                // Checked again here because the reply can arrive after the
                                // activity began finishing.
                                if (isFinishing()) {
                                    return;
                                }

                                try {
                                    // The raw reply is saved before it is parsed, so a parse
                                    // failure still leaves it cached, and the exception is only
                                    // logged.
                                    CommonUtilities.saveNews(MainActivity.this, result);

                                    List<NewsAdapter.NewsModel> newsList =
                                            NewsAdapter.NewsModel.extractNews(result);
                                    notifyIfNewNews(newsList);
                                } catch(Exception exc) {
                                    exc.printStackTrace();
                                }
                                break;

                            case -100:
                                if (shouldRetry()) {
                                    // The count is raised before it is compared, so with
                                    // getMaxRetries() of 3 the fourth failure ends in
                                    // requestFailed().
                                    ++retryCount;

                                    if (retryCount <= getRetryPolicy().getMaxRetries()) {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                getNews();
                                            }
                                        }, retryDelay);

                                        /* prepare for the next retry, if necessary */
                                        retryDelay *= getRetryPolicy().getRetryBackoffMultiplier();
                                    } else {
                                        requestFailed();
                                    }
                                } else {
                                    requestFailed();
                                }
                                break;

                            case 0:
                                // Code 0 changes neither the news nor the retry state.
                                break;

                            default:
                                requestFailed();
                                break;
                        }
                    }
                };

        private ApiClientService.RetryPolicy retryPolicy;
        private int retryCount;
        private long retryDelay;

        /**
         * With a null policy, shouldRetry() is false, the delay starts at 0, and every -100 goes
         * straight to requestFailed().
         */
        public ApiResultReceiver(Handler handler) {
            super(handler, null);
            setReceiver(resultReceiver);
            setRetryPolicy(null);
            resetCurrentRetryParams();
        }

        public ApiResultReceiver(Handler handler, ApiClientService.RetryPolicy retryPolicy) {
            // The receiver is set before the policy, and resetCurrentRetryParams() must come after
            // setRetryPolicy so that it reads this policy's initial delay.
            super(handler, null);
            setReceiver(resultReceiver);
            setRetryPolicy(retryPolicy);
            resetCurrentRetryParams();
        }

        /**
         * Failure only resets the count and delay, so the next request starts retrying from the
         * beginning.
         */
        private void requestFailed() {
            /* Clear current retry params */
            resetCurrentRetryParams();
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
         * Sets the count to zero and the delay back to the policy's initial value, or to 0 when
         * there is no policy.
         */
        private void resetCurrentRetryParams() {
            retryCount = 0;
            retryDelay = shouldRetry() ? getRetryPolicy().getInitialRetryDelayMillis() : 0;
        }
    }

    /**
     * Stored as each tab's tag: the fragment class to create on selection and the name it is
     * registered under in the fragment manager.
     */
    private class Tag {
        private Class<?> clz;
        private String tag;

        Tag(Class<?> clz, String tag) {
            this.clz = clz;
            this.tag = tag;
        }

        Class<?> getClz() {
            return clz;
        }

        public String getTag() {
            return tag;
        }
    }
}
