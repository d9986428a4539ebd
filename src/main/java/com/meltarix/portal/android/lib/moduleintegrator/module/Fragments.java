/*
 * Supplies a module's main fragment and its navigation drawer fragment, each built from a Bundle
 * the caller passes in.
 */
package com.meltarix.portal.android.lib.moduleintegrator.module;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public interface Fragments {

    ModuleFragmentApi getMainFragment(Bundle args);

    Fragment getNavigationDrawerFragment(Bundle bundle);
}
