/*
 * First screen of a new group. The name field's next or done key and the select members button
 * both post a NewGroupEvent on the injected EventBus, and whoever subscribes takes the next step.
 * Each resume posts an UpdateActionBarTitleEvent, so the host's action bar shows the new group
 * title. The bus is injected in onCreate, before the view, the resume or any click can use it.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.events.NewGroupEvent;
import com.meltarix.portal.mobilemessenger.library.utils.UpdateActionBarTitleEvent;

import de.greenrobot.event.EventBus;

import javax.inject.Inject;

/**
 * First step of a new group: the user may name it, then goes on to pick its members. An empty name
 * is passed on as null, so the room gets a name made from its members.
 */
public class NewGroupFragment extends Fragment {

    /**
     * Set by the library component in onCreate and null before that.
     */
    @Inject
    EventBus eventBus;

    private EditText groupNameView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MessengerModule.INSTANCE.getLibComponent().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_new_group, container, false);
        groupNameView = (EditText) view.findViewById(R.id.group_name);
        groupNameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only next and done go on; other editor actions return false and keep the
                // keyboard's own handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                    postNewGroup();
                    return true;
                }
                return false;
            }
        });
        view.findViewById(R.id.btn_select_members).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postNewGroup();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted on every resume, so the title comes back when the user returns from another
        // screen.
        eventBus.post(new UpdateActionBarTitleEvent(getString(R.string.new_group)));
    }

    private void postNewGroup() {
        // The name is trimmed: "  " becomes empty and is sent as null, while "  Team " is sent as
        // "Team".
        final String name = groupNameView.getText().toString().trim();
        eventBus.post(new NewGroupEvent(TextUtils.isEmpty(name) ? null : name));
    }
}
