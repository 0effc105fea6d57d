/*
 * Hosts a WebView that loads the url from the fragment arguments with JavaScript enabled; a
 * progress wheel shows until the first page finishes. A custom WebViewClient routes navigation in
 * one of two modes chosen by the shouldOverride argument, and the host hears of events through
 * WebViewListener. After each page load the action bar takes the page title, except in
 * UtilityActivity hosts. onCreateView must run before onActivityCreated, which configures the view
 * and starts the load.
 */
package in.lantalor.weltelio.views;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pnikosis.materialishprogress.ProgressWheel;

import in.weltelio.R;
import in.lantalor.weltelio.views.navigation.link.DeepLink;
import in.lantalor.weltelio.views.flow.TransactionActivity;
import in.lantalor.weltelio.views.utilities.UtilityActivity;

public class WebViewFragment extends Fragment {

    /**
     * onGetRequested fires for the fixed /get links, and onExternalLink before a link is handed to
     * another app. onUrlLoaded fires for finished pages and for certain intercepted links.
     */
    public interface WebViewListener {
        public void onGetRequested();
        public void onExternalLink();
        public void onUrlLoaded(String url);
    }

    private WebView webView;
    private ProgressWheel progressWheel;
    private WebViewListener listener;
    private String url;
    private boolean shouldOverride;
    private boolean isFromAppLink;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_walkthrough, null);

        // Needed for onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        webView = (WebView) rootView.findViewById(R.id.web_view);
        progressWheel = (ProgressWheel) rootView.findViewById(R.id.progress_wheel);
        // Stays hidden until onPageFinished, with the wheel showing meanwhile.
        webView.setVisibility(View.GONE);

        return rootView;
    }

    public void setListener(WebViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        // Without arguments, url stays null and both flags stay false.
        if (getArguments() != null) {
            url = getArguments().getString("url");
            shouldOverride = getArguments().getBoolean("shouldOverride", false);
            isFromAppLink = getArguments().getBoolean("isFromAppLink", false);
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading (WebView view, String url) {
                // Returning true tells the WebView not to load the URL itself; the default mode
                // returns true for every link.
                boolean consumed = true;

                // Default mode: the four /get URLs (http or https, with or without the m. host) go
                // to the listener. Links on the mobile host load in this WebView, and anything
                // else opens in another app through ACTION_VIEW.
                if (!shouldOverride) {
                    // Exact string comparison, so a trailing slash or query string sends the URL
                    // to the other branches.
                    if (url.equals("http://walletapp.example/get") | url.equals("http://m.walletapp.example/get") | url.equals("https://walletapp.example/get") | url.equals("https://m.walletapp.example/get")) {
                        if (listener != null) {
                            listener.onGetRequested();
                        }
                    }
                    else if (isMobileSiteUrl(url)) {
                        // Loading it explicitly while returning true keeps the navigation inside
                        // this WebView.
                        view.loadUrl(url);
                    }
                    else {
                        if (listener != null) {
                            listener.onExternalLink();
                        }
                        // load in external browser
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // Nothing is opened if no app can handle the URL.
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.w("WEBVIEW", "No app can handle URL " + url);
                        }
                    }

                    // These checks run after the routing above. URLs with these prefixes are
                    // neither /get nor on the mobile host, so they are opened externally and also
                    // reported through onUrlLoaded.
                    if (url.startsWith("http://www.walletsite.example/goibibo?") && listener!= null) {
                        listener.onUrlLoaded(url);
                    }

                    if (url.startsWith("http://www.walletsite.example/blackrock?") && listener!= null) {
                        listener.onUrlLoaded(url);
                    }

                } else {
                    // Override mode: when the page came from an app link and DeepLink supports the
                    // URL, the listener gets it and true is returned so the WebView skips it.
                    // Every other case is left to the base class.
                    if (!isFromAppLink || !DeepLink.isSupported(url)) {
                        consumed = super.shouldOverrideUrlLoading(view, url);
                    }
                    else {
                        if (listener != null) {
                            listener.onUrlLoaded(url);
                        }
                    }
                }

                return consumed;
            }

            @Override
            public void onPageFinished (WebView view, String url) {
                // Runs for every finished page, including ones loaded later in this view.
                webView.setVisibility(View.VISIBLE);
                progressWheel.setVisibility(View.GONE);

                if (listener != null) {
                    listener.onUrlLoaded(url);
                }

                updateTitle();
            }

            @Override
            public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

        });

        webView.setWebChromeClient(new WebChromeClient());

        Log.i("WEBVIEW", "URL is " + url);

        webView.loadUrl(url);
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Scheme and host are compared case-insensitively. A URL without a scheme or host yields null,
     * which equalsIgnoreCase treats as unequal, so the result is false.
     */
    private static boolean isMobileSiteUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && "m.walletapp.example".equalsIgnoreCase(uri.getHost());
    }

    private void updateTitle() {
        // UtilityActivity hosts keep their own title.
        if (getActivity() instanceof UtilityActivity) {
            // do nothing
        }
        else {
            // Makes the toolbar visible before its title is set.
            if (getActivity() instanceof TransactionActivity) {
                ((TransactionActivity) getActivity()).setSupportToolbarVisible(true);
            }

            if (getActivity() instanceof AppCompatActivity) {
                ActionBar sab = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (sab != null) {
                    // Uses the title of the page that just finished loading.
                    sab.setTitle(webView.getTitle());
                }
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Hides the notification hub action while this fragment is shown; the null check covers
        // menus without that item.
        MenuItem item = menu.findItem(R.id.action_open_notification_hub);
        if (item != null) {
            item.setVisible(false);
        }
    }
}
