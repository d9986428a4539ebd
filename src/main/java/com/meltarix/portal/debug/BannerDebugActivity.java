/*
 * Debug screen that fetches banner markup by id and renders it in a JavaScript-enabled WebView.
 * One button loads the id typed into the text field. The other steps through the fixed id list,
 * queuing the next id six seconds after each result arrives. The handler, the destroyed flag and
 * onDestroy together stop the cycle once the activity goes away.
 */
package com.meltarix.portal.debug;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melletix.k9.R;

import rx.functions.Action1;

public class BannerDebugActivity extends AppCompatActivity {

    @Bind(R.id.edit_ad_id)
    EditText editAdId;

    @Bind(R.id.button_ad_id)
    Button buttonAdId;

    @Bind(R.id.button_ad_cycle)
    Button buttonCycleAds;

    @Bind(R.id.label_ad_id)
    TextView labelAdId;

    @Bind(R.id.webview)
    WebView webView;

    /**
     * Ids are stepped through in array order by the cycle, which ends after the last index.
     */
    private final String[] bannerIds = {
            "5160135",
            "5160136",
            "5062261",
            "5062262",
            "5064982",
            "5064983",
            "5240425",
            "5221268",
            "5225419",
            "5225418",
            "5261358",
            "5261567",
            "5261479",
            "5254287",
            "5254288",
            "5260750",
            "5260750",
            "5276359",
            "5276358"
    };

    /**
     * Bound to the looper of the thread that constructs the activity, so delayed steps run on that
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Set in onDestroy so that late command results neither load nor schedule further steps.
     */
    private boolean destroyed;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.banner_debug_activity);
        // Binding must happen before the listeners below, which dereference the bound fields.
        ButterKnife.bind(this);
        webView.getSettings().setJavaScriptEnabled(true);

        buttonAdId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final String id = editAdId.getText().toString();
                loadItem(id);
            }
        });

        buttonCycleAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                loadItem(0);
            }
        });
    }

    /**
     * Shows and fetches the id at index, then on the result renders it and queues index + 1. With
     * 19 ids, the last fetch uses index 18, and the queued call with 19 fails the length check,
     * which ends the cycle.
     */
    private void loadItem(final int index) {
        if (index < bannerIds.length) {
            final GetBannerDebugCommand cmd = new GetBannerDebugCommand(bannerIds[index]);
            labelAdId.setText(bannerIds[index]);
            cmd.execute(new Action1<String>() {
                @Override
                public void call(final String s) {
                    if (destroyed) {
                        return;
                    }
                    final String html = "<html><head>" + s + "</head></html>";
                    // protocol-relative URLs would not resolve in loadData, so make them absolute
                    final String cleanedHtml
                            = html.replace("\"//", "\"http://").replace("'//", "'http://");
                    webView.loadData(cleanedHtml, "text/html", "UTF-8");

                    // The next step is scheduled only after this result arrives, so a slow fetch
                    // stretches the gap beyond six seconds.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadItem(index + 1);
                        }
                    }, 6000);
                }
            });
        }
    }

    /**
     * Single load for a typed id, with the same wrapping and URL rewriting as the cycle but no
     * follow-up step.
     */
    private void loadItem(final String id) {
        final GetBannerDebugCommand cmd = new GetBannerDebugCommand(id);
        labelAdId.setText(id);
        cmd.execute(new Action1<String>() {
            @Override
            public void call(final String s) {
                final String html = "<html><head>" + s + "</head></html>";
                final String cleanedHtml
                        = html.replace("\"//", "\"http://").replace("'//", "'http://");
                webView.loadData(cleanedHtml, "text/html", "UTF-8");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // Removing all callbacks drops a pending next step, and the flag covers results still in
        // flight.
        handler.removeCallbacksAndMessages(null);
    }
}
