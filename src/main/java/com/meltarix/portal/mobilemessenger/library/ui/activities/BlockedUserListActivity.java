/*
 * Shows the blocked-user list by hosting a BlockedUserFragment under a toolbar with an up arrow.
 * onCreate sets up the layout and action bar, reuses the fragment if one with the same tag already
 * exists, and otherwise adds a new one. The pin lock manager is installed only on a fresh start.
 * The up arrow behaves exactly like the back button.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.pinlock.PinLockInstallerUtils;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.BlockedUserFragment;

public class BlockedUserListActivity extends AppCompatActivity {

    public BlockedUserListActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This runs before setContentView and before any fragment lookup, since both need the
        // activity's base setup done first.
        callSuperOnCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        initActionBar();

        // After a rotation or other recreation the fragment manager restores the earlier fragment,
        // and finding it by tag here stops a second copy from being added to fragmentContainer.
        BlockedUserFragment blockedUserFragment = (BlockedUserFragment) getSupportFragmentManager().findFragmentByTag(BlockedUserFragment.FRAGMENT_TAG);
        if (blockedUserFragment == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            blockedUserFragment = BlockedUserFragment.newInstance();
            transaction.add(R.id.fragmentContainer, blockedUserFragment, BlockedUserFragment.FRAGMENT_TAG);
            transaction.commit();
        }

        // savedInstanceState is null only on the first creation, so a recreated activity does not
        // install the pin lock manager again.
        if (savedInstanceState == null) {
            PinLockInstallerUtils.installPinLockManager(MessengerModule.INSTANCE.getLibComponent(), getSupportFragmentManager());
        }
    }

    void callSuperOnCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // Without a toolbar-backed action bar, the home button, up arrow and title are all
        // skipped.
        if (actionBar != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.blockedUserSettings);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean callSuper = true;
        // The up arrow is routed to onBackPressed, and true is returned so the item counts as
        // handled without calling the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            callSuper = false;
        }
        return callSuper ? super.onOptionsItemSelected(item) : true;
    }
}
