/*
 * Shows ad markup or a given address full-screen in a dialog WebView, with a close button and a
 * loading bar. The arguments pick one of two modes: HTML with a base URL, or an interception
 * address, which also turns on in-app loading. The in-app flag and the current address survive
 * recreation through the saved state, and onStart performs the single initial load from whichever
 * source applies. DialogWebViewClient reads the flag and the tracking address from here, and
 * doUasJump switches the dialog into in-app mode on a new address.
 */
package com.meltarix.portal.android.lib.ads.network.interstitial;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.meltarix.portal.android.android.lib.R;
import com.meltarix.portal.android.lib.event.UASJumpEvent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewDialogFragment extends DialogFragment implements View.OnClickListener, UASJumpEvent.UASJumpLoadingInterface {

    public static final String AD_BASE_URL_EXTRA = "AD_BASE_URL";
    public static final String CURRENT_URL_EXTRA = "currentUrl";
    public static final String LOAD_IN_APP_EXTRA = "loadInApp";
    public static final String AD_CONTENT_EXTRA = "AD_CONTENT";
    public static final String TAG = "WebViewDialogFragment";

    private WebView webView;

    /**
     * Ad markup from the arguments, also searched for the tracking address. It stays null in
     * interception mode.
     */
    protected String html;

    private String baseUrl;
    /**
     * When true, the client lets every link load inside the WebView. It is set by an interception
     * address, by a jump, or by restored state.
     */
    private boolean shouldLoadInApp;
    /**
     * onStart runs each time the dialog becomes visible, and this flag makes the load happen once
     * per instance. It is not saved, so a recreated fragment loads again.
     */
    private boolean isLoaded = false;
    /**
     * Address restored from saved state. It is reloaded only if the in-app flag was also restored
     * as true.
     */
    private String currentUrl;

    private static final String INTERCEPTION_URL = "INTERCEPTION_URL";
    private String interceptionUrl;
    private ProgressBar progressBar;

    /**
     * HTML mode: the markup is loaded with this base URL, so relative references resolve against
     * it.
     */
    public static WebViewDialogFragment newInstance(String baseUrl, String html) {
        WebViewDialogFragment fragment = new WebViewDialogFragment();
        Bundle args = new Bundle();
        args.putString(AD_CONTENT_EXTRA, html);
        args.putString(AD_BASE_URL_EXTRA, baseUrl);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Interception mode: the address is loaded directly, and onCreate turns on in-app loading.
     */
    public static WebViewDialogFragment newInstance(String url){
        WebViewDialogFragment fragment = new WebViewDialogFragment();
        Bundle args = new Bundle();
        args.putString(INTERCEPTION_URL, url);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            // Empty strings count as missing arguments and leave the fields null.
            if (!TextUtils.isEmpty(getArguments().getString(AD_BASE_URL_EXTRA))) {
                this.baseUrl = getArguments().getString(AD_BASE_URL_EXTRA);
            }
            if (!TextUtils.isEmpty(getArguments().getString(AD_CONTENT_EXTRA))) {
                this.html = getArguments().getString(AD_CONTENT_EXTRA);
            }
            if (!TextUtils.isEmpty(getArguments().getString(INTERCEPTION_URL))) {
                this.interceptionUrl = getArguments().getString(INTERCEPTION_URL);
                this.shouldLoadInApp = true;
            }
        }
        // Saved state is applied after the arguments, so the restored flag replaces the one set by
        // an interception address. It defaults to false when the key is absent.
        if (savedInstanceState != null) {
            if (!TextUtils.isEmpty(savedInstanceState.getString(CURRENT_URL_EXTRA))) {
                this.currentUrl = savedInstanceState.getString(CURRENT_URL_EXTRA);
            }
            shouldLoadInApp = savedInstanceState.getBoolean(LOAD_IN_APP_EXTRA, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_view_dialog, container, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before content is set, so it is requested here when
        // the dialog is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            webView = (WebView) getDialog().findViewById(R.id.webview_interstitial);
            progressBar = (ProgressBar) getDialog().findViewById(R.id.pageLoadingProgress);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            // The mixed-content setting exists only from API 21, so older versions keep the
            // WebView default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }
            webView.setWebViewClient(new DialogWebViewClient(this));
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(newProgress);
                    }
                }
            });
            ImageButton closeButton = (ImageButton) getDialog().findViewById(R.id.button_close);

            closeButton.setOnClickListener(this);

            // Load priority is a restored address in in-app mode, then the interception address,
            // then the HTML when not in-app. For example, after a jump and a rotation, currentUrl
            // is set and the flag is true, so the jumped-to page reloads instead of the ad markup.
            // isLoaded becomes true even if no branch loaded anything.
            if (!isLoaded) {
                if (currentUrl != null && shouldLoadInApp) {
                    webView.loadUrl(currentUrl);
                } else if (interceptionUrl != null) {
                    webView.loadUrl(interceptionUrl);
                } else if (!shouldLoadInApp) {
                    webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
                }
                isLoaded = true;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_close) {
            if (getDialog() != null && getDialog().isShowing()) {
                    getDialog().dismiss();
            }
        }
    }

    @Override
    public void doUasJump(Uri jumpUri) {
        // History is cleared so back navigation cannot return to the ad page. The flag is set
        // before loading so links in the new page load in place.
        this.webView.clearHistory();
        this.shouldLoadInApp = true;
        this.webView.loadUrl(jumpUri.toString());
    }

    public boolean shouldLoadInApp() {
        return shouldLoadInApp;
    }

    /**
     * Called by the client when a page finishes. The WebChromeClient shows the bar again on the
     * next progress change.
     */
    public void hideProgressBar() {
        this.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The address saved here is what onCreate restores into currentUrl.
        outState.putString(CURRENT_URL_EXTRA, webView.getUrl());
        outState.putBoolean(LOAD_IN_APP_EXTRA, shouldLoadInApp);

        super.onSaveInstanceState(outState);
    }

    public String getUasJumpTrackUrl() {
        String trackingUrlString = null;
        if (html != null) {
            // Non-greedy capture of the name attribute of the first div with this exact id and
            // attribute layout. The method returns null when html is null or no such div exists,
            // and the client then attaches no tracking URI.
            Pattern pattern = Pattern.compile("<div id=\"aditionclicktrag\" name=\"(.*?)\"></div>");
            Matcher matcher = pattern.matcher(html);
            if (matcher.find()) {
                trackingUrlString = matcher.group(1);
            }
        }

        return trackingUrlString;
    }
}
