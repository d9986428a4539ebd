/*
 * Shows an update prompt built from intent extras, as sent by ForceUpdateController. onCreate
 * binds the views, and onStart fills them from the extras and wires the buttons. Update opens this
 * package's store listing, cancel records a don't-show-again flag in ForceUpdateStorage, and later
 * only closes the screen. A hard update hides cancel and later, and back then moves the task away
 * instead of closing the prompt.
 */
package com.meltarix.portal.android.lib.forceupdate;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meltarix.portal.android.android.lib.R;
import com.meltarix.portal.android.lib.forceupdate.network.ForceUpdateResponse;

import timber.log.Timber;

public class ForceUpdateActivity extends AppCompatActivity {

    /**
     * Keys for the intent extras; the type value is compared with ForceUpdateResponse.HARD, while
     * text and title are shown as given.
     */
    public static final String EXTRA_UPDATE_TYPE = "updateType";
    public static final String EXTRA_UPDATE_TEXT = "updateText";
    public static final String EXTRA_UPDATE_TITLE = "updateTitle";

    private Button updateButton;
    private Button cancelButton;
    private Button laterButton;
    private Toolbar toolbar;
    private TextView updateText;

    /**
     * Set in onStart for hard updates and read by onBackPressed.
     */
    private boolean isHardUpdate = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.force_update_activity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        updateButton = (Button) findViewById(R.id.buttonUpdate);
        cancelButton = (Button) findViewById(R.id.buttonCancel);
        laterButton = (Button) findViewById(R.id.buttonLater);
        updateText = (TextView) findViewById(R.id.updateText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Without extras the layout's own text and title stay and the support action bar is not
        // set, but the buttons below are still wired.
        if (getIntent() != null && getIntent().getExtras() != null) {
            final Bundle intentInfo = getIntent().getExtras();

            if (intentInfo.containsKey(EXTRA_UPDATE_TEXT)) {
                final String data = intentInfo.getString(EXTRA_UPDATE_TEXT);
                updateText.setText(data);
            }

            if (intentInfo.containsKey(EXTRA_UPDATE_TITLE)) {
                final String data = intentInfo.getString(EXTRA_UPDATE_TITLE);
                toolbar.setTitle(data);
            } else {
                // The controller omits the title extra when the update has no title, so this
                // default string takes its place.
                toolbar.setTitle(getResources().getString(R.string.forceupdate_title));
            }

            setSupportActionBar(toolbar);

            if (ForceUpdateResponse.HARD.equals(intentInfo.getString(EXTRA_UPDATE_TYPE))) {
                cancelButton.setVisibility(View.GONE);
                laterButton.setVisibility(View.GONE);
                isHardUpdate = true;
            }

            Timber.d("displaying forceUpdate: " + intentInfo.getString(EXTRA_UPDATE_TYPE));
        }

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final String appPackageName = getApplicationContext().getPackageName();
                // If no installed app can handle the market URI, startActivity throws, the error
                // is logged below and the prompt stays open.
                final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(marketIntent);
                    finish();
                } catch (final ActivityNotFoundException e) {
                    Timber.e(e, "no activity can open the store listing");
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Once the flag is set, getForceUpdateResponse returns null for this update until
                // a different one is stored, because insertNewUpdate then clears every key.
                new ForceUpdateStorage(ForceUpdateActivity.this).setDontShowAgain(true);
                finish();
            }
        });

        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (isHardUpdate) {
            // Sends the whole task to the back instead of finishing, so the hard prompt is still
            // on top when the app returns.
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

}
