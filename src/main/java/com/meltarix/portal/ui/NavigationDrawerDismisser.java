package com.meltarix.portal.ui;

/**
 * An activity with a navigation drawer that dialogs can close before they show their result.
 */
public interface NavigationDrawerDismisser {

    void dismissNavigationDrawer();
}
