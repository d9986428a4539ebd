/*
 * Fills the two injected fields of a NewConversationActivity. injectMembers first runs the
 * injector for AppCompatActivity, then takes one value from each of the database-connection and
 * event-bus providers and writes them into databaseConnection and eventBus, the fields the
 * activity's onResume and contact handling use. A null activity is rejected with a
 * NullPointerException before anything is assigned. create only wraps the three collaborators in a
 * new instance.
 */
package com.meltarix.portal.mobilemessenger.library.ui.activities;

import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.support.v7.app.AppCompatActivity;

import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;

import dagger.MembersInjector;

import de.greenrobot.event.EventBus;

import javax.inject.Provider;

public final class NewConversationActivity_MembersInjector
    implements MembersInjector<NewConversationActivity> {
  private final MembersInjector<AppCompatActivity> supertypeInjector;
  private final Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider;
  private final Provider<EventBus> eventBusProvider;

  public NewConversationActivity_MembersInjector(
      MembersInjector<AppCompatActivity> supertypeInjector,
      Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider,
      Provider<EventBus> eventBusProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert databaseConnectionProvider != null;
    this.databaseConnectionProvider = databaseConnectionProvider;
    assert eventBusProvider != null;
    this.eventBusProvider = eventBusProvider;
  }

  @Override
  public void injectMembers(NewConversationActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Base-class injection runs first. Each call then invokes get() once per provider, so whether
    // two activities share a bus or connection is up to the providers.
    supertypeInjector.injectMembers(instance);
    instance.databaseConnection = databaseConnectionProvider.get();
    instance.eventBus = eventBusProvider.get();
  }

  public static MembersInjector<NewConversationActivity> create(
      MembersInjector<AppCompatActivity> supertypeInjector,
      Provider<DatabaseConnection<CursorLoader, Cursor>> databaseConnectionProvider,
      Provider<EventBus> eventBusProvider) {
    return new NewConversationActivity_MembersInjector(
        supertypeInjector, databaseConnectionProvider, eventBusProvider);
  }
}
