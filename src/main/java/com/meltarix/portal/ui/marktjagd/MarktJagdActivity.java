/*
 * Shows a brochure page by page, with the store's details on a sliding panel. onCreate reads a
 * brochure id from the authority of the CONTENT_URL extra, and zip code, country code and user id
 * from its PP, CC and HID query parameters. It finishes early if any of these is missing. A
 * background thread builds the client, fetches the brochure, optionally downloads the store logo,
 * and then loads page 0. Page images load asynchronously through this activity as the image
 * Callback, so onSuccess and onError finish every load. Swipes, taps and closing share
 * currentPage, oldPage, currentlyLoading and pageShownTimeStamp, and each reports usage events
 * through the client.
 */
package com.meltarix.portal.ui.marktjagd;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melletix.k9.MailApplication;
import com.melletix.k9.R;
import com.meltarix.portal.adapter.UserActionPerformer;
import com.meltarix.portal.android.lib.marktjagd.BrochureResult;
import com.meltarix.portal.android.lib.marktjagd.MarktJagdClient;
import com.meltarix.portal.android.lib.marktjagd.SwipeDetector;
import com.meltarix.portal.android.lib.marktjagd.exception.BrochureNotFoundException;
import com.meltarix.portal.android.lib.marktjagd.exception.ImageNotFoundException;
import com.meltarix.portal.android.lib.marktjagd.exception.MarktJagdInitFailedException;
import com.meltarix.portal.android.lib.marktjagd.view.SlidingUpPanelLayout;
import com.meltarix.portal.android.lib.marktjagd.view.TouchImageView;
import com.meltarix.portal.android.lib.util.DeviceUtils;
import com.meltarix.portal.tracking.AnalyticsTracker;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import timber.log.Timber;

/**
 * Activity that is responsible for displaying brochures. Uses
 * {@link com.meltarix.portal.android.lib.marktjagd.MarktJagdClient} to interact with
 * MarktJagd.
 *
 */
public class MarktJagdActivity extends AppCompatActivity implements GestureDetector.OnDoubleTapListener,
        View.OnClickListener, View.OnTouchListener, SwipeDetector.SwipeListener, com.squareup.picasso.Callback {

    /**
     * Intent extra key for a URI string; its authority must be the numeric brochure id, and its
     * query carries the user parameters.
     */
    public static final String CONTENT_URL = "MarktJagd.Content_URL";
    /**
     * Intent extra key for the long message id used by the delete menu action.
     */
    public static final String NMA_ID = "MarktJagd.NMA_ID";

    public static final float LOGO_SIZE_DP = 60f;

    protected MarktJagdClient client;
    protected String zipCode;
    protected String userID;
    protected String userCountryCode;
    protected TouchImageView imageView;

    protected TextView brochureTitle;
    protected SlidingUpPanelLayout slider;
    protected TextView companyName;
    protected TextView street;
    protected TextView city;
    protected TextView openHours;

    protected TextView monday;
    protected TextView tuesday;
    protected TextView wednesday;
    protected TextView thursday;
    protected TextView friday;
    protected TextView saturday;
    protected TextView sunday;

    protected TextView errorText;
    /**
     * Zero-based page being shown or loaded. showPage sets it before the load finishes, so
     * callbacks report the new page.
     */
    protected int currentPage = 0;
    /**
     * Last page whose load succeeded, -1 until the first success; onError falls back to it.
     */
    protected int oldPage = -1;

    protected boolean fullscreen = false;

    /**
     * Stays -1 unless the URI authority parses; brochureDataInvalid treats -1 as no brochure.
     */
    protected int brochureId = -1;

    protected BrochureResult brochure;

    protected ImageButton navigate;
    protected LinearLayout openHoursContainer;
    protected ImageView storeLogo;
    protected Bitmap logoImage;
    /**
     * Written on whichever thread calls setLoading and read by the swipe handlers, which ignore
     * swipes while it is true.
     */
    protected boolean currentlyLoading = false;
    protected SwipeDetector swipeDetector;
    private ProgressBar progressBar;
    private long nmaId;
    private AnalyticsTracker tracker;
    /**
     * 0 means no page has been shown yet, and trackDurationOfPage then reports a duration of 0.
     */
    private long pageShownTimeStamp = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added to the window.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        // FLAG_SECURE blocks screenshots and insecure display of this window unless screenshots
        // are enabled app-wide.
        if (!MailApplication.isScreenshotsEnabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        Bundle extras = getIntent().getExtras();

        if (extras == null) {
            Timber.d("No extras closing activity");
            // With no extras there is nothing to show, so this throws instead of finishing
            // quietly.
            throw new IllegalStateException("Activity was started without Extras");
        }

        String contentUrl = extras.getString(CONTENT_URL);
        Uri marktJagdUri = Uri.parse(contentUrl);
        nmaId = extras.getLong(NMA_ID);

        try {
            // An authority of "1234" gives id 1234. A missing or non-numeric authority makes
            // parseInt throw NumberFormatException, so the activity shows a toast and finishes.
            brochureId = Integer.parseInt(marktJagdUri.getAuthority());
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.freereader_brochure_error, Toast.LENGTH_LONG).show();
            Timber.e(e, "Invalid brochure id " + marktJagdUri.getAuthority());
            finish();
            return;
        }

        String pp = marktJagdUri.getQueryParameter("PP");

        if (pp != null && pp.contains("_")) {
            // The zip code is the second underscore-separated part of PP: "A_12345_X" gives
            // "12345". The limit of -1 keeps trailing empty parts, so "A_" gives "", which
            // userDataInvalid rejects. A PP without "_" leaves zipCode null.
            zipCode = pp.split("_", -1)[1];
        }

        userCountryCode = marktJagdUri.getQueryParameter("CC");
        userID = marktJagdUri.getQueryParameter("HID");

        // Any missing piece ends the activity before the layout is inflated, so no view or client
        // is created.
        if (brochureDataInvalid(contentUrl) || userDataInvalid()) {
            Timber.d("No extras closing activity");
            finish();
            return;
        }

        setContentView(R.layout.marktjagdactivity_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.marktjagd_toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        imageView = (TouchImageView) findViewById(R.id.marktjagdImage);
        storeLogo = (ImageView) findViewById(R.id.store_logo);

        brochureTitle = (TextView) findViewById(R.id.brochure_name);
        companyName = (TextView) findViewById(R.id.company_name);
        street = (TextView) findViewById(R.id.street);
        city = (TextView) findViewById(R.id.city);
        slider = (SlidingUpPanelLayout) findViewById(R.id.contend_marktjagd);
        monday = (TextView) findViewById(R.id.monday);
        tuesday = (TextView) findViewById(R.id.tuesday);
        wednesday = (TextView) findViewById(R.id.wednesday);
        thursday = (TextView) findViewById(R.id.thursday);
        friday = (TextView) findViewById(R.id.friday);
        saturday = (TextView) findViewById(R.id.saturday);
        sunday = (TextView) findViewById(R.id.sunday);
        errorText = (TextView) findViewById(R.id.brochure_error);
        openHoursContainer = (LinearLayout) findViewById(R.id.open_hours_container);
        openHours = (TextView) findViewById(R.id.open_hours);
        navigate = (ImageButton) findViewById(R.id.navigate);
        navigate.setOnClickListener(new NavigateOnClickListener());

        imageView.setOnTouchListener(this);
        imageView.setOnClickListener(this);
        imageView.setOnDoubleTapListener(this);

        // Fed by onTouch; its callbacks are onSwipeLeft and onSwipeRight.
        swipeDetector = new SwipeDetector(this, this);

        progressBar = (ProgressBar) findViewById(R.id.loading_progress_marktjagd);
        // Runs last because the background work posts UI updates that need every view above to be
        // bound.
        initBrochure();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getTracker().send(getTracker().createScreenEvent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.marktjagd_menu, menu);
        return true;
    }

    private boolean userDataInvalid() {
        return TextUtils.isEmpty(zipCode) || TextUtils.isEmpty(userID) || TextUtils.isEmpty(userCountryCode);
    }

    private boolean brochureDataInvalid(String contentUrl) {
        return TextUtils.isEmpty(contentUrl) || brochureId == -1;
    }

    /**
     * Client creation and the brochure request run on a new thread. An init failure shows the
     * error with the opening-hours views hidden as well.
     */
    protected void initBrochure() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    client = initMarktJagdClient();
                    requestBrochure();
                } catch (MarktJagdInitFailedException e) {
                    Timber.e(e, "Failed to init MarktJagdClient", e);
                    showError(true);
                }
            }
        }).start();
    }

    protected MarktJagdClient initMarktJagdClient() throws MarktJagdInitFailedException {
        return new MarktJagdClient(this, userID, userCountryCode, zipCode);
    }

    /**
     * The flag changes at once on the calling thread; the view changes are posted to the UI
     * thread. Each call also resets zoom, so a newly loaded page starts unzoomed.
     */
    protected void setLoading(final boolean loading) {
        currentlyLoading = loading;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imageView.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
                imageView.resetZoom();
                progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Runs on the background thread from initBrochure. The logo download blocks here before
     * displayBrochure is posted, so logoImage is already set, or left null, when the UI thread
     * reads it. An invalid or missing brochure ends loading and shows the error but keeps the
     * opening-hours views.
     */
    protected void requestBrochure() {
        setLoading(true);

        try {
            brochure = client.getBrochure(brochureId);

            if (brochure.isValid()) {
                client.trackOpenImpression(getApplicationContext(), brochure);
                client.trackUimEvent(getApplicationContext(), 250, brochure, 0, 0);

                if (brochure.isStoreAvailable()) {
                    client.trackUimEvent(getApplicationContext(), 254, brochure, 0, 0);
                    if (brochure.isStoreLogoAvailable()) {
                       loadImage();
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        displayBrochure();
                    }
                });
                // Loads the first page after the brochure data has been queued for display.
                showPage(0);
            } else {
                setLoading(false);
                showError(false);
            }
        } catch (BrochureNotFoundException ex) {
            Timber.e(ex, "Error while getting the brochure");
            setLoading(false);
            showError(false);
        }
    }

    private void loadImage() {
        // The logo is requested as a square of LOGO_SIZE_DP converted to pixels for this device's
        // density.
        int widthHeight = DeviceUtils.dpToPx(this, LOGO_SIZE_DP);
        try {
            logoImage = client.getImage(brochure.getStoreLogoBaseUrl(),
                    brochure.getStoreLogoId(), widthHeight,
                    widthHeight,
                    brochure.getStoreLogoType());
        } catch (ImageNotFoundException e) {
            // On failure logoImage stays null, and displayBrochure leaves the logo view hidden.
            Timber.e(e, "Store logo not found");
        }
    }

    /**
     * Runs on the UI thread. Store fields, opening hours and the navigate button are only filled
     * and shown when the brochure has a store.
     */
    protected void displayBrochure() {
        brochureTitle.setText(brochure.getBrochureTitle());
        getSupportActionBar().setTitle(brochure.getBrochureTitle());

        if (brochure.isStoreAvailable()) {
            client.trackStoreImpression(getApplicationContext(), brochure);
            client.trackUimEvent(getApplicationContext(), 256, brochure, 0, 0);

            companyName.setText(brochure.getStoreTitle());
            street.setText(brochure.getStoreStreet());
            city.setText(brochure.getStoreCity());
            fillOpenHours(brochure);

            navigate.setVisibility(View.VISIBLE);
            openHoursContainer.setVisibility(View.VISIBLE);
            openHours.setVisibility(View.VISIBLE);
        } else {
            companyName.setText(R.string.freereader_no_store);
        }
        if (logoImage != null) {
            storeLogo.setImageBitmap(logoImage);
            storeLogo.setVisibility(View.VISIBLE);
        }
    }

    protected void fillOpenHours(BrochureResult brochure) {
        monday.setText(brochure.getStoreOpenHours(BrochureResult.WeekDay.MONDAY));
        tuesday.setText(brochure.getStoreOpenHours(BrochureResult.WeekDay.TUESDAY));
        wednesday.setText(brochure.getStoreOpenHours(BrochureResult.WeekDay.WEDNESDAY));
        thursday.setText(brochure.getStoreOpenHours(BrochureResult.WeekDay.THURSDAY));
        friday.setText(brochure.getStoreOpenHours(BrochureResult.WeekDay.FRIDAY));
        saturday.setText(brochure.getStoreOpenHours(BrochureResult.WeekDay.SATURDAY));
        sunday.setText(brochure.getStoreOpenHours(BrochureResult.WeekDay.SUNDAY));
    }

    /**
     * Show the given page.
     * @param newPage number of the page
     */
    protected void showPage(final int newPage) {
        // Called from background threads and from onError. The display width is read here and
        // captured for the posted load. The result arrives through onSuccess or onError with this
        // activity as the callback.
        setLoading(true);
        Display display = getWindowManager().getDefaultDisplay();
        final int width = display.getWidth();
        currentPage = newPage;

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    client.getPageBitmap(MarktJagdActivity.this, imageView, width, newPage, brochure, MarktJagdActivity.this);
                } catch (ImageNotFoundException e) {
                    // A synchronous failure ends loading and shows the crouton. currentPage keeps
                    // the requested page.
                    Timber.i(e, "Image was not found");
                    setLoading(false);
                    showCroutonError();
                }

            }
        });
        
    }

    protected void showCroutonError() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Crouton.makeText(MarktJagdActivity.this, R.string.freereader_page_error, Style.ALERT).show();
            }
        });
    }

    /**
     * hideall is true only when the client could not be initialised; it also hides the
     * opening-hours views.
     */
    protected void showError(final boolean hideall) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                errorText.setVisibility(View.VISIBLE);
                imageView.setImageDrawable(null);
                if (hideall) {
                    openHoursContainer.setVisibility(View.INVISIBLE);
                    openHours.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Only the home item marks the event as handled; the delete item deletes the message by
        // nmaId and then closes.
        if (item.getItemId() == android.R.id.home) {
            trackClose();
            handled = true;
        }
        if (item.getItemId() == R.id.delete_marktjagd_nma) {
            UserActionPerformer userActionPerformer = new UserActionPerformer();
            userActionPerformer.deleteMessageById(this, nmaId);
            trackClose();
        }
        return handled;
    }

    /**
     * The duration and close events are sent only for a valid brochure; the activity always
     * finishes.
     */
    private void trackClose() {
        if (brochure != null && brochure.isValid()) {
            trackDurationOfPage();
            client.trackUimEvent(getApplicationContext(), 268, brochure, 0, 0);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded panel; only the next back press closes the activity.
        if (slider.isPanelExpanded()) {
            slider.collapsePanel();
        } else {
            if (brochure != null && brochure.isValid()) {
                trackDurationOfPage();
                client.trackUimEvent(getApplicationContext(), 268, brochure, 0, 0);
            }
            super.onBackPressed();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        swipeDetector.onTouchEvent(event);
        // Returning false leaves the event unconsumed, so the image view still gets it for zoom,
        // click and double-tap handling.
        return false;
    }

    @Override
    public void onClick(View v) {
        // Each click toggles fullscreen, which hides or shows the action bar and slides the panel.
        // The tracked page number is one-based.
        int eventID;

        if (fullscreen) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getSupportActionBar().show();
            slider.slidePanelIn();
            fullscreen = false;
            eventID = 255;
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getSupportActionBar().hide();
            slider.slidePanelOut();
            fullscreen = true;
            eventID = 263;
        }

        if (brochure != null) {
            client.trackUimEvent(getApplicationContext(), eventID, brochure, currentPage + 1, 0);
        }
    }

    @Override
    public void onSwipeLeft() {
        // Moves forward only from a page before the last, unzoomed, and with no load running. With
        // 5 pages, currentPage 4 fails 4 < 4, so nothing happens. The duration of the page being
        // left is tracked before the new page loads off the UI thread.
        if (brochure != null && currentPage < brochure.getBrochurePageCount() - 1 && !imageView.isZoomed()
                && !currentlyLoading) {
            trackShowDurationOfPage(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    showPage(currentPage + 1);
                }
            }).start();
        }
    }

    @Override
    public void onSwipeRight() {
        // Mirror of onSwipeLeft: page 0 cannot go back, and zoomed or loading states ignore the
        // swipe.
        if (brochure  != null && currentPage > 0 && !imageView.isZoomed() && !currentlyLoading) {
            trackShowDurationOfPage(false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    showPage(currentPage - 1);
                }
            }).start();
        }
    }

    /**
     * Reports the page being left, one-based, before showPage changes currentPage; the direction
     * selects the event id.
     */
    protected void trackShowDurationOfPage(boolean next) {
        int timeDisplayed = trackDurationOfPage();
        int eventID = next ? 252 : 253;
        client.trackUimEvent(getApplicationContext(), eventID, brochure, currentPage + 1, timeDisplayed);
    }

    private int trackDurationOfPage() {
        // The millisecond difference is truncated to whole seconds and then narrowed to int, and
        // is 0 while no page has been shown yet. For example, 4,500 ms gives 4.
        int timeDisplayed = pageShownTimeStamp == 0 ? 0
                : (int) ((System.currentTimeMillis() - pageShownTimeStamp) / 1000);
        // Sent on every page change and on close, including when the duration is 0.
        client.trackShowDuration(getApplicationContext(), brochure, currentPage + 1, timeDisplayed);
        return timeDisplayed;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // not used
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (brochure == null) {
            return false;
        }
        if (!imageView.isZoomed()) {
            client.trackUimEvent(getApplicationContext(), 269, brochure, currentPage + 1, 0);
        } else {
            client.trackUimEvent(getApplicationContext(), 270, brochure, currentPage + 1, 0);

        }
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        // not used
        return false;
    }

    @Override
    public void onSuccess() {
        // Records the shown page as oldPage for the onError fallback, then starts duration timing
        // for it. With currentPage 2 and 10 pages, the subtitle is formatted with 3 and 10.
        client.trackShowImpression(getApplicationContext(), brochure, currentPage + 1);
        client.trackUimEvent(getApplicationContext(), 251, brochure, currentPage + 1, 0);
        oldPage = currentPage;
        imageView.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);
        String subtitle = getString(R.string.freereader_subtitle, currentPage + 1, brochure.getBrochurePageCount());
        getSupportActionBar().setSubtitle(subtitle);
        pageShownTimeStamp = System.currentTimeMillis();
        setLoading(false);
    }

    @Override
    public void onError() {
        // On a failed load, the last successfully shown page is reloaded. If no page has loaded
        // yet, or that reload itself failed, loading ends and only the error crouton appears.
        if (oldPage >= 0 && oldPage != currentPage) {
            showPage(oldPage);
        } else {
            setLoading(false);
        }
        showCroutonError();
    }

    private class NavigateOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (brochure != null && brochure.isStoreAvailable()) {
                // Each of store title, street and city is URI-encoded separately and joined with
                // commas into a geo query.
                String uri = "geo:0,0?q=" + Uri.encode(brochure.getStoreTitle()) + "," +  Uri.encode(brochure.getStoreStreet())
                        + "," + Uri.encode(brochure.getStoreCity());
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                // The intent names one maps activity explicitly, so startActivity throws
                // ActivityNotFoundException if that component is not installed.
                i.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                startActivity(i);
            }
        }
    }

    /**
     * Fetches the tracker from the application on first use and sets the screen name on every
     * call.
     */
    public AnalyticsTracker getTracker() {
        if (tracker == null) {
            MailApplication mailApplication = (MailApplication) getApplication();
            tracker = mailApplication.getAnalyticsTracker();
        }
        tracker.setScreenName("marktjagd");
        return tracker;
    }

}
