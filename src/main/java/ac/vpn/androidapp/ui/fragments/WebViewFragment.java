/*
 * Shows a web page inside a fragment. The target address is passed as a fragment argument when the
 * fragment is created. Once the view exists, the custom web view is given its progress bar and set
 * up, cookies are enabled including third-party ones, and the view loads a normalized address.
 */
package ac.vpn.androidapp.ui.fragments;

import ac.vpn.androidapp.R;
import ac.vpn.androidapp.views.CustomWebView;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

public class WebViewFragment extends Fragment {

    /**
     * Bundle key for the address; newInstance writes it and onViewCreated reads it.
     */
    private static final String FRAGMENT_ARGUMENT_URL = "ac.vpn.androidapp.FRAGMENT_ARGUMENT_URL";

    public static WebViewFragment newInstance(final String url) {
        WebViewFragment fragment = new WebViewFragment ();

        /* Add parameters to the initial instantiation of the fragment */
        final Bundle arguments = new Bundle();
        arguments.putString(FRAGMENT_ARGUMENT_URL, url);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_webview, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        CustomWebView webView = view.findViewById(R.id.webview);
        ProgressBar progressBar = view.findViewById(R.id.progress_bar);

        // Enable cookies
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are allowed only for this web view, while the general cookie switch
        // applies to the whole app.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        // Setup progress bar
        webView.setProgressBar(progressBar);

        // Setup the WebView
        webView.setUpWebView();

        // Determine URL to load
        String url = "https://vpn.example/";
        if(getArguments() != null) {
            url = getArguments().getString(FRAGMENT_ARGUMENT_URL);
            if(url != null) {
                url = url.trim();
                if (TextUtils.isEmpty(url) == false) {
                    if(!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "https://" + url;
                    }
                }
            }

            // Assign the default value
            if(TextUtils.isEmpty(url)) {
                url = "https://vpn.example/";
            }
        }

        // Load page
        webView.loadUrl(url);
    }
}
