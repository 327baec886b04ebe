package ac.vpn.androidapp.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import ac.vpn.androidapp.R;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TvWebViewActivityTest {

    @Test
    public void theTermsCardsPageOpensInTheWebView() {
        // the intent TvMainFragment.openUrlInWebView sends for the terms card
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TvWebViewActivity.class)
                .putExtra("ac.vpn.androidapp.INTENT_EXTRA_URL", "https://anonto.pw/?to=https://provider.example/legal");
        TvWebViewActivity activity = Robolectric.buildActivity(TvWebViewActivity.class, intent).setup().get();

        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("https://anonto.pw/?to=https://provider.example/legal", shadowOf(webView).getLastLoadedUrl());
    }
}
