/*
 * onStartCommand hands each intent to a single-thread executor, which runs onHandleWork and then
 * stopSelf(startId), so requests run one at a time in arrival order. onHandleWork sends the start
 * code, maps the command to a path, performs one request and sends one final code. send copies the
 * bundle and posts delivery to the main looper. RestResultReceiver lets a screen swap or detach
 * its Receiver, and RetryPolicy only carries retry numbers for callers to read.
 */
package ac.vpn.androidapp.utils;

import ac.vpn.androidapp.R;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches one answer of the provider's API per request, over HTTP from the base URL in the string
 * resource api_base_url, one request after another on a worker thread. The request's receiver gets,
 * on the main thread, 0 when the request starts, then 100 with the body under
 * "ac.vpn.androidapp.request_http_result", -100 when a retry may help (no answer, a server error) or
 * -200 when it won't. Every result echoes the command and the for_china flag; without that extra the
 * flag is the "usechinaserverlist" pref.
 */
public class ApiClientService extends Service {

    /**
     * Echoed in every result so the receiver can tell answers apart. DO_REVERSE_LOOKUP falls to
     * the default branch, which maps to "lookup".
     */
    public enum Command {
        GET_SERVER_LIST,
        GET_NEWS,
        DO_REVERSE_LOOKUP
    }

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * This is a plain startService. The work intent must carry the command extra, because
     * onHandleWork switches on it.
     */
    public static void enqueueWork(Context context, Intent work) {
        context.startService(work);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                onHandleWork(intent);
                // stopSelf(startId) stops the service only when no later start has arrived, so
                // requests still queued keep running.
                stopSelf(startId);
            }
        });
        // If the process is killed, the service is not restarted to redo its requests.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown accepts no new tasks but lets those already submitted run.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void onHandleWork(Intent intent) {
        Command command = (Command) intent.getSerializableExtra("ac.vpn.androidapp.command");
        ResultReceiver receiver = intent.getParcelableExtra("ac.vpn.androidapp.result_receiver");
        boolean forChina = intent.getBooleanExtra("ac.vpn.androidapp.for_china", CommonUtilities.useChinaServerList(this));

        Bundle result = new Bundle();
        result.putSerializable("ac.vpn.androidapp.command", command);
        result.putBoolean("ac.vpn.androidapp.for_china", forChina);
        // The start code is sent before any network work, so the receiver can show progress.
        send(receiver, 0, result);

        String path;
        switch (command) {
            case GET_SERVER_LIST:
                // The forChina flag only affects the server list. News and lookup use the same
                // path either way.
                path = forChina ? "servers/china" : "servers";
                break;
            case GET_NEWS:
                path = "news";
                break;
            default:
                path = "lookup";
                break;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(getString(R.string.api_base_url) + path).openConnection();
            // A connect timeout of 10 s or a read timeout of 15 s raises an IOException, which is
            // reported as -100.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // For example, 503 gives -100 and 404 gives -200.
                send(receiver, status >= 500 ? -100 : -200, result);
                return;
            }
            // The whole body is read as UTF-8 text before success is reported.
            result.putString("ac.vpn.androidapp.request_http_result", read(connection.getInputStream()));
            send(receiver, 100, result);
        } catch (IOException e) {
            send(receiver, -100, result);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** Sends from the main thread, as the receivers' handling (new Handler(), their screens) needs. */
    private void send(final ResultReceiver receiver, final int resultCode, Bundle resultData) {
        if (receiver != null) {
            // The bundle is copied because result gets the body added after the start code was
            // posted. Without the copy, the queued start message could carry the body too.
            final Bundle data = new Bundle(resultData);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    receiver.send(resultCode, data);
                }
            });
        }
    }

    public static class RestResultReceiver extends ResultReceiver {
        private Receiver receiver;

        public RestResultReceiver(Handler handler, Receiver receiver) {
            super(handler);
            this.receiver = receiver;
        }

        /**
         * Passing null detaches the screen. Results that arrive afterwards are dropped in
         * onReceiveResult.
         */
        public void setReceiver(Receiver receiver) {
            this.receiver = receiver;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (receiver != null) {
                receiver.onReceiveResult(resultCode, resultData);
            }
        }

        public interface Receiver {
            void onReceiveResult(int resultCode, Bundle resultData);
        }
    }

    /**
     * Holds the maximum retry count, the first delay in milliseconds and the backoff multiplier,
     * and exposes them only through getters.
     */
    public static class RetryPolicy {
        private final int maxRetries;
        private final long initialRetryDelayMillis;
        private final int retryBackoffMultiplier;

        public RetryPolicy(int maxRetries, long initialRetryDelayMillis, int retryBackoffMultiplier) {
            this.maxRetries = maxRetries;
            this.initialRetryDelayMillis = initialRetryDelayMillis;
            this.retryBackoffMultiplier = retryBackoffMultiplier;
        }

        public int getMaxRetries() {
            return maxRetries;
        }

        public long getInitialRetryDelayMillis() {
            return initialRetryDelayMillis;
        }

        public int getRetryBackoffMultiplier() {
            return retryBackoffMultiplier;
        }
    }

    public static class NoRetryRetryPolicy extends RetryPolicy {
        public NoRetryRetryPolicy() {
            // Zero retries and zero delay, with a multiplier of 1.
            super(0, 0L, 1);
        }
    }
}
