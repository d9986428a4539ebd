package com.meltarix.portal.mobilemessenger.library.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.di.components.LibComponent;

/**
 * This observer allows capturing contacts changed (added, edited or removed) inside the device
 */
public class ContactsChangeObserver extends ContentObserver {
    /**
     * URI to observe
     */
    public static final Uri URI = ContactsContract.AUTHORITY_URI;

    @SuppressWarnings({ "unused", "FieldCanBeLocal" })
    private static final String TAG = ContactsChangeObserver.class.getSimpleName();

    /**
     * Creates and registers a new content observer
     *
     * @param context Context creating the observer
     * @return New registered Contact Change Observer
     */
    public static ContactsChangeObserver register(Context context) {
        ContactsChangeObserver observer = new ContactsChangeObserver();

        // Passing true also reports changes to any URI beneath the contacts authority, not just
        // the authority itself.
        context.getContentResolver().registerContentObserver(URI, true, observer);

        // The caller keeps the returned observer so it can later unregister it through the content
        // resolver.
        return observer;
    }

    private ContactsChangeObserver() {
        // Callbacks are delivered on the main thread through this handler.
        super(new Handler(Looper.getMainLooper()));
    }

    @Override
    public void onChange(boolean selfChange) {
        // Routes the older callback through the two-argument one, so both only set the flag; the
        // URI is never read.
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        LibComponent libComponent = MessengerModule.INSTANCE.getLibComponent();
        libComponent.getMessengerSettings().setContactsSyncRequired(true);
    }
}
