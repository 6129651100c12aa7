/*
 * Shows the licence terms in a WebView and reports when they have loaded. loadEula only arms a
 * flag; the page is fetched when the view is next created. A progress dialog shows while the page
 * loads, and the listener is told once progress reaches 100. The flag is cleared after one load,
 * so a later view creation leaves the WebView hidden unless loadEula is called again.
 */
package net.zenrevia.ripdialer.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

import net.zenrevia.ripdialer.R;

public class WelcomeFragment extends Fragment {
    private WebView mWebView;
    /**
     * Set by loadEula and cleared by doLoadEula after it starts a load.
     */
    private boolean mLoadEula;
    private Context mContext;
    private EulaDownloadedListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("RIPDialer", "WelcomeFragment: onCreateView");
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);
        // The container must not be null here, because its context is used for the dialog and the
        // strings.
        mContext = container.getContext();
        mWebView = (WebView) view.findViewById(R.id.web_view);
        mWebView.setVisibility(View.GONE);
        doLoadEula();
        return view;
    }

    public void loadEula() {
        Log.d("RIPDialer", "WelcomeFragment: loadEula");
        mLoadEula = true;
    }

    public void hideEula() {
        Log.d("RIPDialer", "WelcomeFragment: hideEula");
        // The view may not exist yet when this is called; in that case the null check skips the
        // call.
        if (mWebView != null) {
            mWebView.setVisibility(View.GONE);
        }
    }

    private void doLoadEula() {
        Log.d("RIPDialer", "WelcomeFragment: doLoadEula");
        if (mLoadEula) {
            final ProgressDialog progressDialog = new ProgressDialog(mContext);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(mContext.getString(R.string.loading));
            progressDialog.setCancelable(false);

            mWebView.setVisibility(View.VISIBLE);
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    try {
                        // Below 100, the dialog is shown if needed and its progress updated. At
                        // 100, the dialog is closed and the listener notified.
                        if (newProgress == 100) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            mListener.onEulaDownloaded();
                        } else {
                            if (!progressDialog.isShowing()) {
                                progressDialog.show();
                            }
                            progressDialog.setProgress(newProgress);
                        }
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                }
            });
            mWebView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets the WebView load every followed link itself instead of
                    // handing it to another app.
                    return false;

                }
            });
            String os = "Android";
            String appid = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
            String version = "5.6-160927";
            // The two-letter language code, upper-cased.
            String language = Locale.getDefault().getLanguage().toUpperCase();
            // The v parameter joins the OS name, the app label and the version with commas, and l
            // carries the language; for an English default locale, l is EN.
            String url = "https://legal.example:42089/v14/legal/index.php?t=eula&v="
                    + os
                    + "," + appid
                    + "," + version
                    + "&l=" + language;
            mWebView.loadUrl(url);
            mLoadEula = false;
        }
    }

    public void setEulaDownloadedListener(EulaDownloadedListener listener) {
        mListener = listener;
    }
}
