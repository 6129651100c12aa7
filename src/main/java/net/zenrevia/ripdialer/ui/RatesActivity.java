package net.zenrevia.ripdialer.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the rates page whose address the server gave, passed in the "url" extra.
 */
public class RatesActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // With a client set, links open inside this WebView instead of a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getUrl());
    }

    /**
     * Subclasses override this to read another extra.
     */
    protected String getUrl() {
        return getIntent().getStringExtra("url");
    }
}
