/*
 * Shows the magazine web page in a WebView as one tab of a host module framework, sending two
 * extra HTTP headers with each page it loads itself. onCreate builds the headers, onCreateView
 * binds the views, and onActivityCreated sets up the WebView clients, settings, cookies and any
 * saved history; all of these run before onTabSelected loads the base URL on first selection. Link
 * taps pass through MagazineWebviewClient: hosts accepted by isTrustedDomain load in the WebView
 * with the headers, and all others go to an external browser. Back presses step back through the
 * WebView history before the host gets them.
 */
package com.meltarix.portal.magazine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melletix.k9.BuildConfig;
import com.melletix.k9.MailApplication;
import com.melletix.k9.R;
import com.squareup.leakcanary.RefWatcher;
import com.meltarix.portal.android.lib.moduleintegrator.host.HostActivityApi;
import com.meltarix.portal.android.lib.moduleintegrator.module.ModuleFragmentApi;
import com.meltarix.portal.debug.MagazineSettingsModule;

import java.util.HashMap;
import java.util.Map;

public class MagazineFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ModuleFragmentApi {

    /**
     * Custom Tabs intent extras: a session extra, even with a null value, asks a browser that
     * supports Custom Tabs to open the link as a tab with the given toolbar color.
     */
    private static final String EXTRA_CUSTOM_TABS_SESSION = "android.support.customtabs.extra.SESSION";
    private static final String EXTRA_CUSTOM_TABS_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR";
    private static final String HEADER_X_UI_NEWSCLIENT = "X-UI-NEWSCLIENT";
    private static final String HEADER_X_UI_DEVICE_INFO = "X-UI-DEV";

    @Bind(R.id.magazine_webview)
    protected WebView magazineWebview;

    @Bind(R.id.magazine_progress_bar)
    protected ProgressBar progressBar;

    @Bind(R.id.magazine_pull_to_refresh)
    protected SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Stays true until the first onTabSelected loads the base URL, or until a saved WebView
     * history is restored, so the page is not loaded again over restored history.
     */
    private boolean isFirstStart = true;
    /**
     * Filled once in onCreate and passed with every loadUrl this fragment makes, including clicked
     * links on hosts accepted by isTrustedDomain.
     */
    private Map<String, String> additionalHttpHeaders;

    public static MagazineFragment newInstance() {
        MagazineFragment fragment = new MagazineFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(false);
        }

        additionalHttpHeaders = new HashMap<>();
        DeviceInfoCreator deviceInfoCreator = new DeviceInfoCreator(getContext());
        additionalHttpHeaders.put(HEADER_X_UI_NEWSCLIENT, "AndroidMailer/" + BuildConfig.VERSION_NAME);
        additionalHttpHeaders.put(HEADER_X_UI_DEVICE_INFO, deviceInfoCreator.getDeviceInfosForMagazine());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_magazine, container, false);
        ButterKnife.bind(this, rootView);
        // pull to refresh is switched off
        swipeRefreshLayout.setEnabled(false);
        // The listener stays set even while the gesture is off, so enabling the layout is enough
        // to make a pull call onRefresh and reload the page.
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.swipeRefreshColor));
        swipeRefreshLayout.setOnRefreshListener(this);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hands the fragment and its WebView to LeakCanary, which reports them if they are still
        // reachable after destruction.
        final RefWatcher refWatcher = MailApplication.getRefWatcher(getActivity());
        refWatcher.watch(this);
        refWatcher.watch(magazineWebview);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MagazineWebviewClient magazineWebviewClient = new MagazineWebviewClient();

        // Assign the WebViewClient and the WebChromeClient.
        magazineWebview.setWebViewClient(magazineWebviewClient);
        // Shows the bar on each progress update and hides it at 100; for example, 40 shows the bar
        // at 40, while 100 sets it full and then hides it.
        WebChromeClient webChromeClient = new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                    if (newProgress == 100) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        };
        magazineWebview.setWebChromeClient(webChromeClient);

        magazineWebview.getSettings().setAppCacheEnabled(true);
        magazineWebview.getSettings().setJavaScriptEnabled(true);
        magazineWebview.getSettings().setSupportZoom(true);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(magazineWebview, true);
        }

        if (savedInstanceState != null) {
            // restoreState returns null when nothing could be restored, so isFirstStart stays true
            // and the first tab selection loads the base URL; otherwise the restored history is
            // kept.
            isFirstStart = magazineWebview.restoreState(savedInstanceState) == null;
        }
    }

    protected void openUrlInExternalBrowser(Uri uri) {
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        Bundle extras = new Bundle();
        extras.putString(EXTRA_CUSTOM_TABS_SESSION, null);
        extras.putInt(EXTRA_CUSTOM_TABS_TOOLBAR_COLOR, getResources().getColor(R.color.customChromeTabActionBarColor));
        i.putExtras(extras);
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            // no installed app handles this link, so it is not opened
        }
    }

    /**
     * Returns true only for an exact, case-insensitive host match; a URI with no host, such as a
     * mailto link, or a subdomain like m.portal.example returns false and is sent to
     * openUrlInExternalBrowser.
     */
    protected boolean isTrustedDomain(Uri uri) {

        if (uri == null || uri.getHost() == null) return false;

        String host = uri.getHost();
        if ("portal.example".equalsIgnoreCase(host) || isGmxDomain(host)) {
            return true;
        }
        return false;
    }

    private boolean isGmxDomain(String host) {
        return "www.mailhub.example".equalsIgnoreCase(host) ||
                "www.mailhub-de.example".equalsIgnoreCase(host) ||
                "www.mailhub-at.example".equalsIgnoreCase(host) ||
                "www.mailhub-ch.example".equalsIgnoreCase(host);
    }

    protected String getBaseUrl() {

        getContext().getSharedPreferences(MagazineSettingsModule.MAGAZINE_DEBUG_PREFERENCES, Context.MODE_PRIVATE);

        return getString(R.string.magazine_base_url);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's back and forward history into the bundle that onActivityCreated
        // later passes to restoreState.
        magazineWebview.saveState(outState);
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public boolean onBackPressed() {
        // Index 0 is the first page loaded, so Back stays in the WebView only when a history entry
        // lies behind the current one.
        if (magazineWebview.copyBackForwardList().getCurrentIndex() > 0) {
            magazineWebview.goBack();
            // Back navigation handled inside the web view
            return true;
        }
        // Allow the system to handle the Back button
        return false;
    }

    @Override
    public void onAccountChanged(long accountId) {
    }

    @Override
    public boolean canHandleIntent(Intent intent) {
        return false;
    }

    @Override
    public boolean handleIntent(Activity activity, Intent intent) {
        return false;
    }

    @Override
    public ActionBarDrawerToggle getActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        // Leaving onDrawerSlide and onDrawerOpened empty skips the toggle's own handling, so the
        // toolbar icon does not animate toward the arrow while the drawer moves; closing still
        // runs the default.
        return new ActionBarDrawerToggle(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Intentionally left empty
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Intentionally left empty
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };
    }

    protected void loadUrl(String url) {
        magazineWebview.loadUrl(url, additionalHttpHeaders);
    }

    protected void loadCategory(String category) {
        // The category is appended with no separator, so the base URL or the category has to
        // supply any slash between them.
        String mailBoxUrl = getBaseUrl() + category;
        magazineWebview.loadUrl(mailBoxUrl, additionalHttpHeaders);
    }

    @Override
    public void onTabSelected() {
        // Only the first selection loads; later selections keep whatever page the user reached.
        if (isFirstStart) {
            loadUrl(getBaseUrl());
            isFirstStart = false;
        }
        // The host activity has to implement HostActivityApi, as the cast assumes; a null activity
        // while detached skips enabling the drawer.
        HostActivityApi hostActivityApi = (HostActivityApi) getActivity();
        if (hostActivityApi != null) {
            hostActivityApi.enableDrawer(true);
        }
    }

    @Override
    public void onTabUnselected() {
    }

    @Override
    public void onRefresh() {
        magazineWebview.reload();
    }

    /**
     * Installed in onActivityCreated; routes every link and hides the loading indicators when a
     * page finishes.
     */
    private class MagazineWebviewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // A null URL is neither loaded nor opened, yet the method still returns true, so the
            // WebView does nothing with it.
            if (url != null) {
                Uri uri = Uri.parse(url);
                if (!isTrustedDomain(uri)) {
                    openUrlInExternalBrowser(uri);
                } else {
                    // passing additional headers on overridden, clicked urls
                    view.loadUrl(url, additionalHttpHeaders);
                }
            }
            // every url is handled here, either in the web view or externally
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears both indicators however the load started, whether from onTabSelected, a
            // clicked link or onRefresh.
            progressBar.setVisibility(View.GONE);
            // stop the pull to refresh graphics
            swipeRefreshLayout.setRefreshing(false);
        }
    }
}
