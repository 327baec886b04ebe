/*
 * Splash screen for the TV app that refreshes data before choosing where to go next. onCreate
 * fires three ApiClientService requests (standard servers, China servers, news) and a 1500 ms
 * timer, and each of these counts down the shared goToNextScreenLatch once. GoToNextScreenThread
 * waits on that latch for at most 10 s. It then checks the saved server list on the UI thread and
 * either opens TvMainActivity or shows SyncErrorFragment. ApiResultReceiver saves each successful
 * response before counting down, so the thread only reads data that the finished requests have
 * already stored.
 */
package ac.vpn.androidapp.ui.activities;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.adapters.NewsAdapter;
import ac.vpn.androidapp.ui.fragments.SyncErrorFragment;
import ac.vpn.androidapp.utils.ApiClientService;
import ac.vpn.androidapp.utils.CommonUtilities;
import ac.vpn.androidapp.utils.TvCommonUtilities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class TvLoadingActivity extends FragmentActivity implements SyncErrorFragment.SyncErrorFragmentCallbacks {
    /**
     * Counted down only through goToNextScreen. Its starting count must match the number of
     * onCreate sources that call it, or the thread waits out its full 10 s timeout.
     */
    private CountDownLatch goToNextScreenLatch;

    private ApiResultReceiver apiResultReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the layout inflates
        // with the splash style.
        setActivityTheme(CommonUtilities.getTheme(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_activity_loading);
        // three requests plus the minimum display delay
        goToNextScreenLatch = new CountDownLatch(4);
        // A single receiver serves all three requests, so its retry count and delay are shared
        // between them.
        apiResultReceiver = new ApiResultReceiver(new Handler(), new ApiClientService.NoRetryRetryPolicy());
        CommonUtilities.clearLastKnownLocationInfo(this);
        CommonUtilities.setProgressWhileComputingLocationInfoHidden(this, false);
        // The thread starts before the requests are queued, so no count-down can happen before
        // anything is waiting on the latch.
        new GoToNextScreenThread(this).start();
        new Handler().postDelayed(this::goToNextScreen, 1500);
        getServerList(false);
        getServerList(true);
        getNews();
    }

    @Override
    protected void onDestroy() {
        try {
            if (apiResultReceiver != null) {
                apiResultReceiver.setReceiver(null);
                apiResultReceiver = null;
            }
        } catch (Exception e) {
            // Exceptions from detaching the receiver are only logged, so super.onDestroy is still
            // reached.
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Only MODE_NIGHT_NO selects the light splash style; every other mode value, including
     * follow-system, falls to the dark one.
     */
    protected void setActivityTheme(int appTheme) {
        switch (appTheme) {
            case AppCompatDelegate.MODE_NIGHT_NO:
                setTheme(R.style.SplashTheme_Light);
                break;
            default:
                setTheme(R.style.SplashTheme_Dark);
        }
    }

    /**
     * Does nothing once the activity is finishing, which also stops delayed retries from queuing
     * work after exit. The for_china flag comes back in the result bundle and decides which saved
     * list the response replaces.
     */
    private void getServerList(boolean forChina) {
        if (!isFinishing()) {
            Intent intent = new Intent(this, ApiClientService.class);
            intent.putExtra("ac.vpn.androidapp.command", ApiClientService.Command.GET_SERVER_LIST);
            intent.putExtra("ac.vpn.androidapp.for_china", forChina);
            intent.putExtra("ac.vpn.androidapp.result_receiver", apiResultReceiver);
            ApiClientService.enqueueWork(this, intent);
        }
    }

    private void getNews() {
        if (!isFinishing()) {
            Intent intent = new Intent(this, ApiClientService.class);
            intent.putExtra("ac.vpn.androidapp.command", ApiClientService.Command.GET_NEWS);
            intent.putExtra("ac.vpn.androidapp.result_receiver", apiResultReceiver);
            ApiClientService.enqueueWork(this, intent);
        }
    }

    /**
     * Every request outcome ends here, whether it succeeds or gives up after retries. With four
     * counts, for example, the timer plus three successes release the thread early. A result with
     * code 0 never counts down, so in that case the thread waits the full 10 s.
     */
    private void goToNextScreen() {
        if (goToNextScreenLatch.getCount() > 0) {
            goToNextScreenLatch.countDown();
        }
    }

    @Override
    public void onExitClicked() {
        finish();
    }

    /**
     * Holds the activity weakly so the waiting thread does not by itself keep a destroyed activity
     * reachable.
     */
    private static class GoToNextScreenThread extends Thread {
        private final WeakReference<TvLoadingActivity> wrActivity;

        GoToNextScreenThread(TvLoadingActivity activity) {
            wrActivity = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            TvLoadingActivity activity = wrActivity.get();
            // Validity is checked three times, before waiting, after waiting and on the UI thread,
            // because the activity can start finishing at any of those points.
            if (!isActivityValid(activity)) {
                return;
            }

            try {
                // The return value is ignored, so a timeout or an interrupt leads to the same
                // check of whatever data has been saved.
                activity.goToNextScreenLatch.await(10000L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (!isActivityValid(activity)) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isActivityValid(activity)) {
                        return;
                    }
                    List<NewsAdapter.NewsModel> newsList = CommonUtilities.getSavedNews(activity);
                    List<?> serverList = TvCommonUtilities.getSavedServers(activity, false);
                    List<?> chinaServerList = TvCommonUtilities.getSavedServers(activity, true);
                    boolean hasNews = newsList != null && !newsList.isEmpty();
                    boolean hasServerList = serverList != null && !serverList.isEmpty();
                    boolean hasChinaServerList = chinaServerList != null && !chinaServerList.isEmpty();
                    // Only the list matching the China setting decides the route, and the news
                    // list does not. For example, if the China setting is on and only the standard
                    // list was saved, the error fragment is shown.
                    if (CommonUtilities.useChinaServerList(activity) ? hasChinaServerList : hasServerList) {
                        Intent intent = new Intent(activity, TvMainActivity.class);
                        activity.startActivity(intent);
                        activity.finish();
                    } else {
                        FragmentManager fragmentManager = activity.getSupportFragmentManager();
                        fragmentManager.beginTransaction()
                                .replace(R.id.flErrorFragment, new SyncErrorFragment())
                                .commit();
                    }
                }
            });
        }

        private static boolean isActivityValid(TvLoadingActivity activity) {
            return activity != null && !activity.isFinishing();
        }
    }

    private class ApiResultReceiver extends ApiClientService.RestResultReceiver {
        private int retryCount;
        private long retryDelay;
        private ApiClientService.RetryPolicy retryPolicy;
        private ApiClientService.RestResultReceiver.Receiver resultReceiver = new ApiClientService.RestResultReceiver.Receiver() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                // Code 100 means success, -100 a failure that may be retried, 0 is ignored, and
                // any other code gives up on the request at once.
                switch (resultCode) {
                    case 100:
                        // A missing bundle or body returns without counting down, which leaves the
                        // thread to rely on the other sources or the timeout.
                        if (resultData == null) {
                            return;
                        }
                        String resultJson = resultData.getString("ac.vpn.androidapp.request_http_result");
                        if (resultJson == null) {
                            return;
                        }
                        ApiClientService.Command command = (ApiClientService.Command) resultData.getSerializable("ac.vpn.androidapp.command");
                        if (command != null) {
                            if (command.equals(ApiClientService.Command.GET_NEWS)) {
                                CommonUtilities.saveNews(TvLoadingActivity.this, resultJson);
                            } else if (command.equals(ApiClientService.Command.GET_SERVER_LIST)) {
                                // A missing for_china key is treated as the standard list, the
                                // same as false.
                                boolean hasForChina = resultData.containsKey("ac.vpn.androidapp.for_china");
                                boolean forChina = resultData.getBoolean("ac.vpn.androidapp.for_china", false);
                                JSONArray serversJsonArray = TvCommonUtilities.stringToJsonArray(resultData.getString("ac.vpn.androidapp.request_http_result"), true);
                                TvCommonUtilities.saveServers(TvLoadingActivity.this, serversJsonArray, hasForChina && forChina);
                            }
                        }
                        goToNextScreen();
                        break;
                    case -100:
                        // retryCount is incremented before it is compared, so with a maximum of 2
                        // the third failure goes to requestFailed.
                        if (shouldRetry() && ++retryCount <= getRetryPolicy().getMaxRetries()) {
                            // The retry rebuilds the original request from the command and flag
                            // echoed back in the failed result's bundle.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (resultData != null) {
                                        ApiClientService.Command command = (ApiClientService.Command) resultData.getSerializable("ac.vpn.androidapp.command");
                                        if (command != null) {
                                            if (command.equals(ApiClientService.Command.GET_NEWS)) {
                                                getNews();
                                            } else if (command.equals(ApiClientService.Command.GET_SERVER_LIST)) {
                                                boolean hasForChina = resultData.containsKey("ac.vpn.androidapp.for_china");
                                                boolean forChina = resultData.getBoolean("ac.vpn.androidapp.for_china", false);
                                                getServerList(hasForChina && forChina);
                                            }
                                        }
                                    }
                                }
                            }, retryDelay);
                            // The first retry waits the initial delay, and later retries use the
                            // multiplied value. Because the multiplier is cast to long before
                            // multiplying, 1.5 becomes 1 and the delay stays the same.
                            retryDelay = retryDelay * (long) getRetryPolicy().getRetryBackoffMultiplier();
                        } else {
                            requestFailed();
                        }
                        break;
                    case 0:
                        break;
                    default:
                        requestFailed();
                        break;
                }
            }
        };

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
         * Resets the shared retry state and still counts the latch down, so a failed request does
         * not hold the splash screen open.
         */
        private void requestFailed() {
            resetCurrentRetryParams();
            goToNextScreen();
        }

        private ApiClientService.RetryPolicy getRetryPolicy() {
            return retryPolicy;
        }

        private void setRetryPolicy(ApiClientService.RetryPolicy retryPolicy) {
            this.retryPolicy = retryPolicy;
        }

        /**
         * Any non-null policy enables the retry path, and the policy's own limits then decide how
         * many retries happen.
         */
        private boolean shouldRetry() {
            return getRetryPolicy() != null;
        }

        private void resetCurrentRetryParams() {
            retryCount = 0;
            // With no policy the delay is 0 and retries never run, because shouldRetry is false.
            retryDelay = shouldRetry() ? getRetryPolicy().getInitialRetryDelayMillis() : 0;
        }
    }
}
