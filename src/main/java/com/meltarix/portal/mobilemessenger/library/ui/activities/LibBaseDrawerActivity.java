/*
 * Base for screens with a start-side navigation drawer. onCreate inflates the drawer layout, makes
 * the toolbar the action bar, and ties an ActionBarDrawerToggle to both. On a fresh start it also
 * puts the module's navigation drawer fragment into the drawer. Subclasses fill
 * R.id.fragmentContainer themselves. Back presses and toolbar taps reach the drawer before the
 * default handling.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;

import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;

/**
 * An activity with a toolbar, a content container (R.id.fragmentContainer) and a start drawer
 * holding the module's navigation drawer fragment.
 */
public abstract class LibBaseDrawerActivity extends AppCompatActivity {

    protected Toolbar toolbar;
    protected DrawerLayout drawerLayout;
    protected ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle turns the toolbar's navigation icon into the drawer button; as a drawer
        // listener it follows open and close, and syncState sets its first state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.messenger_drawer_open, R.string.messenger_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // On recreation the fragment manager restores the drawer fragment itself.
        if (savedInstanceState == null) {
            // The module's fragment provider is given an empty Bundle, so the drawer fragment
            // starts with no arguments.
            final Fragment drawerFragment = MessengerModule.INSTANCE.getFragments().getNavigationDrawerFragment(new Bundle());
            getSupportFragmentManager().beginTransaction().replace(R.id.navigation_drawer, drawerFragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home tap to open or close the drawer; only other items reach the
        // default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and leaves the screen only when the drawer is already
        // closed.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(Gravity.START);
    }
}
