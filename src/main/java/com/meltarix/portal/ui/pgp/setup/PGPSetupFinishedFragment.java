/*
 * Shows the last step of PGP setup: when the host activity is created it records a tracking event
 * for the account, and the finish button closes the host activity. onAttach checks that the host
 * implements the enter-code callback and keeps it. onActivityCreated then injects the tracker and
 * reads the account id from that callback. Injection has to come before the tracker call, and both
 * rely on onAttach having run first.
 */
package com.meltarix.portal.ui.pgp.setup;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melletix.k9.R;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSection;

import javax.inject.Inject;

public class PGPSetupFinishedFragment extends Fragment {

    public static final String TAG = PGPSetupFinishedFragment.class.getSimpleName();

    @Inject
    Tracker trackerHelper;

    private PGPEnterCodeFragment.PGPEnterCodeFragmentCallback enterCodeCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof PGPEnterCodeFragment.PGPEnterCodeFragmentCallback)) {
            throw new IllegalStateException("Parent Activity needs to implement PGPEnterCodeFragmentCallback");
        } else {
            enterCodeCallback = (PGPEnterCodeFragment.PGPEnterCodeFragmentCallback) activity;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fills trackerHelper; the tracking call on the next line would throw NullPointerException
        // if it ran before this.
        ComponentProvider.getApplicationComponent().inject(this);
        // The first argument is passed as null; the account id comes from the host activity
        // through the callback kept in onAttach.
        trackerHelper.callEnhancedTracker(null, enterCodeCallback.getAccountId(), TrackerSection.PGP_ACTIVATION_FINISHED);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pgp_fragment_setup_finished, container, false);

        Button finishButton = (Button) view.findViewById(R.id.pgp_finish_setup);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity returns null once the fragment is detached, so a late click does
                // nothing.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
        return view;
    }
}
