/*
 * Tells observers that stored data changed, so screens showing a table or a list built from it can
 * refresh. Each table has a URI group holding its own URI plus the list URIs that show its rows.
 * notifyChange sends a change for every URI in a group through the application's ContentResolver,
 * which also reaches cursors registered on those URIs. notifyChangeChat also posts the shared
 * chat-change event on the EventBus before notifying the chat group.
 */
package com.meltarix.portal.mobilemessenger.gateway.data;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import de.greenrobot.event.EventBus;

public class DataNotification {
	
	public static final String PACKAGE = "com.meltarix.portal.mobilemessenger.gateway";
	
	/**
	 * Every URI below is BASE_URI plus an upper-case name, so the package is the authority and the
	 * name is the single path segment.
	 */
	public static final String BASE_URI = "content://" + PACKAGE + "/";

	public static final Uri URI_MESSAGES = Uri.parse(DataNotification.BASE_URI + "MESSAGES");
	public static final Uri URI_FILES = Uri.parse(DataNotification.BASE_URI + "FILES");
	public static final Uri URI_USERS = Uri.parse(DataNotification.BASE_URI + "USERS");
	public static final Uri URI_CHATS = Uri.parse(DataNotification.BASE_URI + "CHATS");
	public static final Uri URI_USER_DETAILS = Uri.parse(DataNotification.BASE_URI + "USER_DETAILS");
	public static final Uri URI_BLOCKED_USERS = Uri.parse(DataNotification.BASE_URI + "BLOCKED_USERS");
	
	public static final Uri URI_USER_LIST = Uri.parse(DataNotification.BASE_URI + "USER_LIST");
	public static final Uri URI_CHAT_LIST = Uri.parse(DataNotification.BASE_URI + "CHAT_LIST");
	public static final Uri URI_BLOCKED_USER_LIST = Uri.parse(DataNotification.BASE_URI + "BLOCKED_USER_LIST");
	public static final Uri URI_CONTACTS_LIST = Uri.parse(DataNotification.BASE_URI + "CONTACTS_LIST");
	public static final Uri URI_TRUSTED_USERS_LIST = Uri.parse(DataNotification.BASE_URI + "TRUSTED_USERS");
	public static final Uri URI_PROFILE = Uri.parse(DataNotification.BASE_URI + "PROFILE");
	
	/**
	 * A write to one table should notify its whole group, so one change refreshes every dependent
	 * view; for example, a file change also refreshes messages and the chat list.
	 */
	public static final Uri[] URIS_TABLE_FILES = new Uri[] { URI_FILES, URI_MESSAGES, URI_CHAT_LIST };
	public static final Uri[] URIS_TABLE_MESSAGES = new Uri[] { URI_MESSAGES, URI_CHAT_LIST };
	public static final Uri[] URIS_BLOCKED_USERS = new Uri[] { URI_BLOCKED_USERS, URI_USER_DETAILS, URI_USER_LIST, URI_CHAT_LIST, URI_BLOCKED_USER_LIST, URI_CONTACTS_LIST };
	public static final Uri[] URIS_TABLE_USER_DETAILS = new Uri[] { URI_USER_DETAILS, URI_USER_LIST, URI_CONTACTS_LIST, URI_TRUSTED_USERS_LIST };
	public static final Uri[] URIS_TABLE_USER = new Uri[] { URI_USERS, URI_USER_LIST, URI_CONTACTS_LIST, URI_TRUSTED_USERS_LIST };
	public static final Uri[] URIS_TABLE_CHATS = new Uri[] { URI_CHATS, URI_CHAT_LIST, URI_CONTACTS_LIST };
	public static final Uri[] URIS_TABLE_PROFILE = new Uri[] { URI_PROFILE, URI_CHAT_LIST, URI_CONTACTS_LIST, URI_MESSAGES };
	
	private final ContentResolver contentResolver;
	private final EventBus eventBus;
	
	public DataNotification(Context context, EventBus eventBus) {
		this.eventBus = eventBus;
		// The application context is used so the resolver holds no reference to a shorter-lived
		// context such as an Activity.
		contentResolver = context.getApplicationContext().getContentResolver();
	}
	
	public void notifyChange(Uri[] uris) {
		// A null observer means no originator is excluded, so every registered observer gets the
		// change; an empty array notifies nothing.
		for (Uri uri : uris)
			contentResolver.notifyChange(uri, null);
	}
	
	public void notifyChangeChat() {
		eventBus.post(EntityChangeEvent.ChatChangeEvent.INSTANCE);
		notifyChange(URIS_TABLE_CHATS);
	}
	
	public void notifyChangeMessage() {
		notifyChange(URIS_TABLE_MESSAGES);
	}
}
