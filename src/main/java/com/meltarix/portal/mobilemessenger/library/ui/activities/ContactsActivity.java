/*
 * Lists contacts in a view pager with a tab strip, and opens a chat when a contact is picked.
 * onCreate first injects messengerSettings and eventBus, then builds the action bar and the pager.
 * The adapter gets the settings, and the tab strip is hidden unless expert mode is on. While the
 * activity is resumed, every ContactSelectedEvent on the injected bus is handed to ChatOpenUtils.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.events.ContactSelectedEvent;
import com.meltarix.portal.mobilemessenger.library.ui.adapter.ContactsFragmentAdapter;
import com.meltarix.portal.mobilemessenger.library.utils.ChatOpenUtils;

import de.greenrobot.event.EventBus;

import javax.inject.Inject;

/**
 * Shows the contacts in a view pager. The tabs are only visible in expert mode.
 *
 * Selecting a contact opens the chat with it.
 */
public class ContactsActivity extends AppCompatActivity {

    /**
     * Filled by the inject call in onCreate, which must come before initViewPager because that
     * method reads these settings.
     */
    @Inject
    MessengerSettings messengerSettings;

    @Inject
    EventBus eventBus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MessengerModule.INSTANCE.getLibComponent().inject(this);
        setContentView(R.layout.activity_view_pager);
        initActionBar();
        initViewPager();
    }

    private void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    private void initViewPager() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        // The adapter gets the same settings object, so it can shape the pages by expert mode.
        ContactsFragmentAdapter fragmentAdapter = new ContactsFragmentAdapter(ContactsActivity.this, getSupportFragmentManager(), messengerSettings);
        viewPager.setAdapter(fragmentAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // The tabs are linked to the pager before the visibility check, so hiding them only
        // removes the tab strip; the pager still shows every page the adapter provides.
        tabLayout.setupWithViewPager(viewPager);
        if (!messengerSettings.isExpertModeEnabled()) {
            tabLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean callSuper = true;
        if (item.getItemId() == android.R.id.home) {
            // Unlike the other activities, the up arrow finishes this one directly instead of
            // going through onBackPressed.
            finish();
            callSuper = false;
        }
        return callSuper ? super.onOptionsItemSelected(item) : true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers on the injected bus, not on EventBus.getDefault(), so only events posted on
        // that instance reach onEvent.
        eventBus.register(this);
    }

    /**
     * With greenrobot's onEvent naming, this runs on the thread that posted the event.
     */
    public void onEvent(ContactSelectedEvent contactSelectedEvent) {
        ChatOpenUtils.openChat(ContactsActivity.this, contactSelectedEvent);
    }

    @Override
    protected void onPause() {
        // Unregistering before super.onPause keeps the registration matched to onResume, so
        // contact selections are only handled while the activity is in the foreground.
        eventBus.unregister(this);
        super.onPause();
    }
}
