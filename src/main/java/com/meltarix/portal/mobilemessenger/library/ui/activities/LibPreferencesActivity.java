/*
 * Hosts the main preference fragment under a toolbar with an up arrow, but sets no title itself.
 * The title comes from UpdateActionBarTitleEvents on the default EventBus, taken in while the
 * activity is started. The fragment and the pin lock manager are added only on a fresh start;
 * after a recreation the fragment manager restores them.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockInstallerUtils;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.MainPreferenceFragment;
import com.meltarix.portal.mobilemessenger.library.utils.UpdateActionBarTitleEvent;

import de.greenrobot.event.EventBus;

/**
 * The messenger's settings screen; the preference fragment names its title through an
 * UpdateActionBarTitleEvent.
 */
public class LibPreferencesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // No title is set here; onEventMainThread fills it in once a fragment posts one.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, MainPreferenceFragment.newInstance(), MainPreferenceFragment.FRAGMENT_TAG)
                    .commit();
            PinLockInstallerUtils.installPinLockManager(MessengerModule.INSTANCE.getLibComponent(), getSupportFragmentManager());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered from start so the title posted by the fragment's onResume is not missed.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        // Unregistering before super.onStop mirrors the registration after super.onStart, so a
        // stopped activity gets no title events.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * EventBus calls this on the main thread, as the onEventMainThread name asks, so the action
     * bar is touched safely whatever thread posted. Whichever event arrives last sets the title.
     */
    public void onEventMainThread(UpdateActionBarTitleEvent event) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(event.getTitle());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes back like the back key, leaving a nested preference page first.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
