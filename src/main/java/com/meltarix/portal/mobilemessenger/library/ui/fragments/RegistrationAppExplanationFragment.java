/*
 * Single-button screen; a tap sets RESULT_OK on the host activity and finishes it, so the screen
 * that started the registration for a result sees success.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meltarix.portal.mobilemessenger.library.R;

/**
 * Last step of a registration: explains the messenger and closes the registration with RESULT_OK.
 */
public class RegistrationAppExplanationFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_registration_app_explanation, container, false);
        // The fragment itself is the listener, so onClick is reached only from this button.
        view.findViewById(R.id.btn_start_messenger).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        final Activity activity = getActivity();
        // getActivity is null once the fragment is detached; a late click then does nothing.
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }
}
