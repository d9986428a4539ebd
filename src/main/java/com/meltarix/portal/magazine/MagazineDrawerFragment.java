/*
 * Shows the magazine navigation drawer: a toolbar with a logo above a list of magazine categories.
 * The view is inflated and bound in onCreateView, and the list adapter and click handling are set
 * in onActivityCreated. A tap passes the row's category tag to the current main fragment when it
 * is a MagazineFragment, then closes the drawer through the host activity.
 */
package com.meltarix.portal.magazine;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melletix.k9.R;
import com.meltarix.portal.android.lib.moduleintegrator.host.HostActivityApi;

public class MagazineDrawerFragment extends Fragment {


    public MagazineDrawerFragment() {
        // Required empty public constructor
    }

    /**
     * Attaches an empty arguments bundle; the fragment reads no arguments.
     */
    public static MagazineDrawerFragment newInstance() {
        MagazineDrawerFragment fragment = new MagazineDrawerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    // View members must not be private so that ButterKnife can bind them.
    @Bind(R.id.magazine_drawer_list)
    ListView listView;
    @Bind(R.id.toolbar)
    Toolbar toolbar;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_magazine_drawer, container, false);
        // Binding must come before the toolbar setup, which uses the bound toolbar field.
        ButterKnife.bind(this, view);
        initiNavigationDrawerToolbar();

        return view;
    }

    private void initiNavigationDrawerToolbar() {
        // getDimension returns pixels, and the cast drops the fraction. The padding becomes the
        // left content inset, with a right inset of zero.
        int toolbarContentPadding = (int) getResources().getDimension(R.dimen.navigation_drawer_toolbar_content_padding);
        toolbar.setContentInsetsAbsolute(toolbarContentPadding, 0);
        toolbar.setLogo(R.drawable.logo_nav_drawer_toolbar);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Create an instance of the adapter and add it to the listView
        MagazineCategoriesListAdapter magazineCategoriesListAdapter
                = new MagazineCategoriesListAdapter(getActivity(), MagazineCategoryProvider.getMagazineCategories());
        listView.setAdapter(magazineCategoriesListAdapter);
        // A divider height of 0 hides the separators between rows.
        listView.setDividerHeight(0);

        // Set defined listener for the listView
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The host activity must implement HostActivityApi, or this cast throws
                // ClassCastException.
                Fragment fragment = ((HostActivityApi) getActivity()).getCurrentMainFragment();

                // The row's category_tag is cast to String, so it must hold a String. Other main
                // fragments ignore the tap, but the drawer is still closed.
                if (fragment instanceof MagazineFragment) {
                    ((MagazineFragment) fragment).loadCategory((String) view.getTag(R.id.category_tag));
                }
                ((HostActivityApi) getActivity()).closeDrawer();

            }
        });
    }

}
