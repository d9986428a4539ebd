/*
 * Decides, for each link followed in the dialog's WebView, what happens to it. The page may load
 * in place, the dialog may close, a jump event may be posted on the default EventBus, or the
 * address may go to an external app through an ACTION_VIEW intent. It draws its state from the
 * owning WebViewDialogFragment: the fragment's in-app flag cuts all link handling short, its
 * tracking address rides along on jump events, and its dialog and attached state gate dismissal
 * and activity starts. When a page finishes, the client tells the fragment so it can hide its
 * progress bar.
 */
package com.meltarix.portal.android.lib.ads.network.interstitial;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meltarix.portal.android.lib.event.UASJumpEvent;

import java.io.UnsupportedEncodingException;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class DialogWebViewClient extends WebViewClient{

    public final static String TAG = "InterstitialWebView";
    /**
     * Scheme whose text after the colon is taken as the target to decode or open.
     */
    public final static String UASJUMP_MARKER_SCHEME = "uasjump";
    public final static String CLOSE_INTERSTITIAL_SCHEME = "close";
    public final static String UAS_JUMP_URL_SCHEME = "jump";
    private static final String QUERY_PARAM_MOBILE_ACTION =  "mobileAction";
    public static final String CLICKURL_STRING = "clickurl";
    /**
     * Value of the mobileAction query parameter that closes the dialog. It is checked before the
     * in-app flag, so it works in either mode.
     */
    private static final String INTERCEPTION_DIALOG_CLOSE = "mobile:interception:close";
    /**
     * Owning fragment. It supplies the in-app flag, the tracking address, the dialog and the host
     * for starting activities.
     */
    private final WebViewDialogFragment webViewDialogFragment;

    public DialogWebViewClient(WebViewDialogFragment webViewDialogFragment){
        this.webViewDialogFragment = webViewDialogFragment;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        webViewDialogFragment.hideProgressBar();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load the address itself. Returning true means the link
        // was handled here.
        if (url == null) {
            return false;
        }
        final Uri interceptionUri = Uri.parse(url);
        // Uri.getQueryParameter throws on opaque URIs, so the parameter is read only from
        // hierarchical ones.
        if (interceptionUri.isHierarchical()) {
            String mobileActionParameter = interceptionUri.getQueryParameter(QUERY_PARAM_MOBILE_ACTION);
            if (INTERCEPTION_DIALOG_CLOSE.equals(mobileActionParameter)) {
                Dialog dialog = webViewDialogFragment.getDialog();
                if (dialog != null) {
                    dialog.dismiss();
                }
                return true;
            }
        }

        // Once the fragment is in in-app mode, every remaining link loads inside the WebView with
        // no jump or external handling.
        if (webViewDialogFragment.shouldLoadInApp()) {
            return false;
        }

        Log.d(TAG, "shouldOverrideUrlLoading " + url);
        final Uri clickUrl = Uri.parse(url);

        String urlToOpen = null;
        if (UASJUMP_MARKER_SCHEME.equals(clickUrl.getScheme())) {

            // The target is the text after the first "uasjump:". For example, uasjump:abcd gives
            // abcd.
            int jumpUrlIndex = url.indexOf(UASJUMP_MARKER_SCHEME + ":") + (UASJUMP_MARKER_SCHEME + ":").length();
            String jumpUrl = clickUrl.toString().substring(jumpUrlIndex);
            urlToOpen = jumpUrl;
        } else {
            // Other links carry their target in the clickurl query parameter. Without it,
            // urlToOpen stays null and the original link is opened externally below.
            if (clickUrl.isHierarchical()) {
                urlToOpen = clickUrl.getQueryParameter(CLICKURL_STRING);
            }
        }
        if (urlToOpen != null) {
            String trackUrl = "";
            String encodedUrl = urlToOpen;
            // A target containing https: is cut after its first occurrence, and only the remainder
            // is checked and decoded. Only in this case is the tracking address taken from the
            // fragment's HTML.
            if (urlToOpen.contains("https:")) {
                int jumpUrlIndex = urlToOpen.indexOf("https:") + "https:".length();
                encodedUrl = urlToOpen.substring(jumpUrlIndex);
                trackUrl = webViewDialogFragment.getUasJumpTrackUrl();
            }
            try {
                // The pattern accepts text shaped like padded Base64: groups of four alphabet
                // characters, with an optional final group of two characters plus == or three plus
                // =. Text with any other character, such as a colon, takes the non-encoded branch.
                boolean matches = encodedUrl.matches("^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?$");
                if (matches) {
                    byte[] decodedBytes = Base64.decode(encodedUrl, Base64.DEFAULT);
                    String decodedUrlString = new String(decodedBytes, "UTF-8");
                    // A decoding that yields no text falls back to normal WebView loading.
                    if (TextUtils.isEmpty(decodedUrlString)) {
                        return false;
                    }

                    final Uri decodedUrl = Uri.parse(decodedUrlString);
                    Uri trackingUrl = null;
                    if (!TextUtils.isEmpty(trackUrl)) {
                        trackingUrl = Uri.parse(trackUrl);
                    }

                    // Only decoded addresses with the jump scheme become events. Any other decoded
                    // address is left for the WebView to load.
                    if (UAS_JUMP_URL_SCHEME.equals(decodedUrl.getScheme())) {
                        Log.d(TAG, "UAS-Jump to " +  decodedUrl);
                        EventBus.getDefault().post(new UASJumpEvent(decodedUrl, trackingUrl, webViewDialogFragment));
                        return true;
                    }
                    return false;
                } else {
                    // also support uris which are not base64 encoded.
                    if (CLOSE_INTERSTITIAL_SCHEME.equals(encodedUrl)) {
                        // A bare close target dismisses the dialog instead of opening anything.
                        Dialog dialog = webViewDialogFragment.getDialog();
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    } else {
                        // The intent uses the full target, not the text stripped after https:. It
                        // is started only while the fragment is attached, since startActivity
                        // needs a host.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (webViewDialogFragment.isAdded()) {
                            try {
                                webViewDialogFragment.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Timber.e(e, "No activity found to open url " + urlToOpen);
                            }
                        }
                    }
                    // Both the close case and the external case report the link as handled, so the
                    // WebView does not navigate to it.
                    return true;

                }
            } catch (UnsupportedEncodingException e) {
                // Java requires every platform to support UTF-8, so this path is not expected to
                // run. If it does, the link is left to the WebView.
                Timber.i(e, "Error during decode of url");
                return false;
            }
        } else {
            // No target could be extracted, so the whole original link goes to an external app.
            Intent intent = new Intent(Intent.ACTION_VIEW, interceptionUri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (webViewDialogFragment.isAdded()) {
                try {
                    webViewDialogFragment.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Timber.e(e, "No activity found to open url " + url);
                }
            }
            return true;
        }
    }
}
