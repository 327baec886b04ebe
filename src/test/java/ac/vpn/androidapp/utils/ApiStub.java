package ac.vpn.androidapp.utils;

import static org.robolectric.Shadows.shadowOf;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.stubserver.ApiStubServer;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.net.BindException;
import java.nio.file.Path;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The provider API stand-in for tests, bound to the port of api_base_url (waiting while another test
 * run holds it), and the host's part that Robolectric leaves out: starting the ApiClientService
 * requests that the app sent.
 */
public final class ApiStub implements AutoCloseable {
    private final ApiStubServer server;

    public ApiStub(Path dataDir) throws Exception {
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_base_url)).getPort();
        ApiStubServer bound = null;
        for (long deadline = System.currentTimeMillis() + 120_000; bound == null; ) {
            try {
                bound = new ApiStubServer(port, dataDir);
            } catch (BindException busy) {
                if (System.currentTimeMillis() > deadline) {
                    throw busy;
                }
                Thread.sleep(200);
            }
        }
        server = bound;
        server.start();
    }

    /** Runs each request that the app has sent so far and delivers its results; returns how many ran. */
    public static int runRequests() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int count = 0;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; count++) {
            ServiceController<ApiClientService> service =
                    Robolectric.buildService(ApiClientService.class, intent).create().startCommand(0, 1);
            for (long deadline = System.currentTimeMillis() + 20_000; !shadowOf(service.get()).isStoppedBySelf(); ) {
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("ApiClientService did not finish " + intent);
                }
                Thread.sleep(10);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return count;
    }

    @Override
    public void close() {
        server.stop();
    }
}
