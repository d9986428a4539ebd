/*
 * A contact picker that allows one contact at a time, with search on, recipients off, all contacts
 * rather than only messenger ones and an empty JID list, set through the hooks it overrides from
 * ContactsSelectionFragment. It gets its EventBus by injection in onCreate and retitles the action
 * bar on every resume. When a row is tapped, it posts a ContactSelectedEvent that carries only
 * that contact's id.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.events.ContactSelectedEvent;
import com.meltarix.portal.mobilemessenger.library.utils.UpdateActionBarTitleEvent;
import com.meltarix.portal.mobilemessenger.library.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class SingleContactSelectionFragment extends ContactsSelectionFragment {

  @Inject
  EventBus eventBus;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Injection runs after super.onCreate, and eventBus stays null until then, so it must come
    // before onResume or any click.
    MessengerModule.INSTANCE.getLibComponent().inject(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    eventBus.post(new UpdateActionBarTitleEvent(getString(R.string.new_chat)));
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    super.onItemClick(adapterView, view, position, id);
    // The parent's click handling runs first, and only then is the cursor read at the tapped
    // position.
    Cursor cursor = getCursorAtPosition(position);
    eventBus.post(createContactSelectedEvent(cursor));
  }

  @Override
  protected boolean isContactSearchEnabled() {
    return true;
  }

  @Override
  protected boolean isRecipientsEnabled() {
    return false;
  }

  @Override
  protected int getContactsChoiceMode() {
    return ListView.CHOICE_MODE_SINGLE;
  }

  @Override
  protected boolean isLoadOnlyMessengerContacts() {
    return false;
  }

  @Override
  protected List<String> getFilterByJids() {
    return Collections.emptyList();
  }

  /**
   * Builds the event from the row the cursor is on; the event's other three fields are left null.
   */
  private static ContactSelectedEvent createContactSelectedEvent(Cursor cursor) {
    String userId = Utils.getSelectedContactId(cursor);
    return new ContactSelectedEvent(userId, null, null, null);
  }
}
