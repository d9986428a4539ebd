/*
 * Shared string keys: log tag, fragment tags, store names, Intent and Bundle extra keys, a sync
 * key and the JSON field name for a shared link's URL.
 */
package com.meltarix.portal.android.lib.util;

@SuppressWarnings({"unused"})
public class Constants {

	// Default log tag
	public static final String LOG_TAG = "Library Service";

	// Fragment tags
	public static final String FRAGMENT_CREATE_DIALOG = "FRAGMENT_CREATE_DIALOG";
	public static final String FRAGMENT_INSERT_FRAGMENT = "FRAGMENT_INSERT_FRAGMENT";

	// Pacs/objects store
	public static final String STORE_PACS = "pacs";
	public static final String STORE_URI = "objects";

	// Forbidden request
	public static final String FORBIDDEN_REQUEST = "Forbidden Request";

	// Common
    public static final String EXTRA_USERNAME = "username";
    // NotificationFragmentDialog stores its title and message resource ids in its arguments Bundle
    // under these two keys.
    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_MESSAGE_ID = "EXTRA_MESSAGE_ID";
    public static final String EXTRA_INTENT_DATA_BUNDLE = "EXTRA_INTENT_DATA_BUNDLE";	
	
	// Sync
	public static final String DRAFT_SYNC = "draft_sync";

	// Shared link
	public static final String SHARE_JSON_RESPONSE_URL = "accessUrl";

}
