package ac.vpn.androidapp;

import static org.robolectric.Shadows.shadowOf;

import ac.vpn.androidapp.utils.ApiStub;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app of this run's manifest as Android's launcher would (README "Starting the apps"): brings up the
 * provider API stand-in, resolves the launcher activity (MAIN with LAUNCHER, or LEANBACK_LAUNCHER for TV), starts
 * it under the manifest's Application, and does the host's part while start-up runs: it runs the services the app
 * starts and brings up the activities it starts. Then it prints the activity shown with its visible texts and
 * writes a PNG of the screen to target/phone-start.png or target/tv-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String name = "phone";
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0);
        if (launchers.isEmpty()) {
            name = "tv";
            RuntimeEnvironment.setQualifiers("+w960dp-h540dp-land-television");
            launchers = app.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(app.getPackageName()), 0);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(app, launchers.get(0).activityInfo.name);

        try (ApiStub api = new ApiStub(Paths.get("stubs/data"))) {
            Activity shown = start(intent);
            for (long end = System.currentTimeMillis() + 12_000; System.currentTimeMillis() < end; ) {
                ApiStub.runRequests();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Intent next = shadowOf(shown).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    shown = start(next);
                }
                Thread.sleep(100);
            }

            System.out.println("Shown: " + shown.getClass().getName());
            View screen = shown.getWindow().getDecorView();
            printTexts(screen);
            screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, screen.getWidth(), screen.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            String png = "target/" + name + "-start.png";
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + png);
        }
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
