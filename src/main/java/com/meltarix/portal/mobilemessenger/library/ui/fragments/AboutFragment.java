/*
 * Shows an about screen as a NavigationView menu whose header displays the app version. Choosing
 * licences, terms and conditions, or imprint replaces the host's fragment container with a
 * WebAboutFragment of the matching numeric type. The transaction is added to the back stack, so
 * Back returns to this menu.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.utils.Utils;

public class AboutFragment extends Fragment implements NavigationView.OnNavigationItemSelectedListener {

    public static final String TAG = AboutFragment.class.getSimpleName();

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View frgView = inflater.inflate(R.layout.fragment_about, container, false);
        NavigationView navigationView = (NavigationView) frgView.findViewById(R.id.navigation_view);
        // The header is inflated with the navigation view as parent for layout params but not
        // attached, then added explicitly.
        TextView headerView = (TextView) inflater.inflate(R.layout.header_about_menu, navigationView, false);
        // The version name is substituted into the about_header format string.
        headerView.setText(getString(R.string.about_header, Utils.getAppVersionName(getContext())));
        navigationView.addHeaderView(headerView);
        navigationView.setNavigationItemSelectedListener(this);
        return frgView;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Starts true; only a menu item outside the three handled ids flips it to false.
        boolean handled = true;
        int itemId = item.getItemId();
        if (itemId == R.id.licences) {
            // Type codes passed on: 2 for licences, 0 for terms and conditions, 1 for imprint.
            openWebAboutFragment(2);
        } else if(itemId == R.id.termsAndConditions) {
            openWebAboutFragment(0);
        } else if (itemId == R.id.imprint){
            openWebAboutFragment(1);
        } else {
            handled = false;
        }
        return handled;
    }

    private void openWebAboutFragment(int type) {
        Fragment fragment = WebAboutFragment.newInstance(type);
        // Replaces whatever is in R.id.fragmentContainer and records the change in the back stack
        // under no name, so Back pops straight back to this fragment.
        getFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, fragment, WebAboutFragment.TAG)
                .addToBackStack(null)
                .commit();
    }
}
