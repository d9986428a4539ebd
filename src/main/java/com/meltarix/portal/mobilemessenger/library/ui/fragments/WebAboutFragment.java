/*
 * Shows a full-screen WebView page chosen by an integer type that newInstance puts in the
 * arguments bundle: the terms-of-use or imprint URL from string resources, or a bundled HTML
 * licence asset.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.meltarix.portal.mobilemessenger.library.R;

public class WebAboutFragment extends Fragment {

    public static final int TYPE_TERMS_OF_USE = 0;
    public static final int TYPE_IMPRINT = 1;
    public static final int TYPE_LICENCES = 2;

    public static final String TAG = WebAboutFragment.class.getSimpleName();

    static final String B_TYPE = "bType";

    public static WebAboutFragment newInstance(int bType) {
        final WebAboutFragment fragment = new WebAboutFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt(B_TYPE, bType);
        fragment.setArguments(bundle);
        return fragment;
    }

    WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created in code rather than inflated, so onActivityCreated can load into it once the
        // arguments are read.
        webView = new WebView(getContext());
        return webView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A bundle without this key yields 0, which selects the terms-of-use page.
        int bType = getArguments().getInt(B_TYPE);
        switch (bType) {
            case TYPE_TERMS_OF_USE:
                webView.loadUrl(getString(R.string.registration_legalNoteLink));
                break;
            case TYPE_IMPRINT:
                webView.loadUrl(getString(R.string.imprint_link));
                break;
            case TYPE_LICENCES:
                webView.loadUrl("file:///android_asset/html/open_source_licences.html");
                break;
            default:
                // Any other type has nothing to show, so the fragment removes itself by popping
                // the back stack.
                getFragmentManager().popBackStack();
        }
    }
}
