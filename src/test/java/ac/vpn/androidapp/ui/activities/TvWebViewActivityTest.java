/*
 * Checks that on a device where no activity handles a browser intent, the terms card starts
 * TvWebViewActivity and its WebView loads the page. checkActivities(true) makes Robolectric's
 * startActivity fail for intents nothing resolves, giving that device setup.
 */
package ac.vpn.androidapp.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.helpers.cards.Card;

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
    public void withNoBrowserTheTermsCardsPageOpensInTheWebView() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // a TV without a browser
        TvMainScreen main = new TvMainScreen();
        Intent request = main.click(Card.Type.TERMS);
        TvWebViewActivity activity = Robolectric.buildActivity(TvWebViewActivity.class, request).setup().get();

        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("https://anonto.pw/?to=https://provider.example/legal", shadowOf(webView).getLastLoadedUrl());
    }
}
