/*
 * Takes a remote and a local configuration URI plus a flag from its arguments and, once the
 * activity exists, hands them to a NavigatorLoadTask that fills the inflated content container.
 * The fragment should be created through newInstance so the arguments are set. onCreateView runs
 * before onActivityCreated, which matters because the task is given contentView.
 */
package com.meltarix.portal.ui.navigator;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melletix.k9.R;

/**
 * Shows the navigator items loaded from a remote configuration with a local fallback.
 * Create it with {@link #newInstance(Uri, Uri, boolean)}.
 */
public class NavigatorFragment extends Fragment {

	public static final String CONFIGURATION_REMOTE = "configuration_remote";
	public static final String CONFIGURATION_LOCAL = "configuration_local";
	public static final String CONFIGURATION_IS_PAYMAILER = "configuration_is_paymailer";
	
	private Uri remoteConfiguration;
	private Uri localConfiguration;
	private ViewGroup contentView;
	private boolean isPaymailer; 

	/**
	 * Puts both URIs and the flag into the argument bundle, which the system keeps when it
	 * re-creates the fragment. onActivityCreated reads them back from there, so the fields are not
	 * the source of truth.
	 */
	public static NavigatorFragment newInstance(Uri aRemoteConfigurationUri, Uri aLocalConfiguration, boolean isPaymailer) {
		final NavigatorFragment fragment = new NavigatorFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable(CONFIGURATION_REMOTE, aRemoteConfigurationUri);
		bundle.putParcelable(CONFIGURATION_LOCAL, aLocalConfiguration);
		bundle.putBoolean(CONFIGURATION_IS_PAYMAILER, isPaymailer);
		fragment.setArguments(bundle);
		return fragment;
	}

	

	@Override
	public View onCreateView(LayoutInflater anInflater, ViewGroup aRoot, Bundle extras) {
		final View layout = anInflater.inflate(R.layout.mobile_navigator_list, aRoot, false);
		// Kept in a field so createAndLoadItems can hand this container to the load task.
		contentView = (ViewGroup) layout.findViewById(R.id.mobile_navigator_list_content);
		return layout;
	}
	
	
	@Override
	public void onActivityCreated(Bundle aSavedInstanceState) {
		super.onActivityCreated(aSavedInstanceState);

		Bundle args = getArguments();

		if (args != null && args.containsKey(CONFIGURATION_REMOTE)) {
			remoteConfiguration = args.getParcelable(CONFIGURATION_REMOTE);
		}
		if (args != null && args.containsKey(CONFIGURATION_LOCAL)) {
			localConfiguration = args.getParcelable(CONFIGURATION_LOCAL);
		} 
		// A missing flag defaults to false, so a bundle without it behaves as non-paymailer.
		if (args != null) {
			isPaymailer = args.getBoolean(CONFIGURATION_IS_PAYMAILER, false);
		}

		createAndLoadItems(); 
	}

	private void createAndLoadItems() {
		// Both URIs are required; if either was not passed, no load task is started.
		if (remoteConfiguration != null && localConfiguration != null) {
			NavigatorLoadTask naviLoadTask = new NavigatorLoadTask(getActivity(), contentView, isPaymailer);
			naviLoadTask.execute(remoteConfiguration, localConfiguration);
		}
	}
	
	
}
