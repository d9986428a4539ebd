/*
 * Holds one PublicDirectoryUpdater for the screen that adds it. Because the fragment is retained
 * and has no view, that updater survives activity re-creation. The updater is built on the first
 * checkEmail or removeEmail call, and each call passes the application object rather than the
 * activity.
 */
package com.meltarix.portal.k9ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.melletix.k9.MailApplication;
import com.meltarix.android.pgp.openpgp.PGPKeyInfoWrapper;
import com.meltarix.portal.model.EmailAddress;
import com.meltarix.portal.ui.pgp.publicdirectory.PublicDirectoryUpdater;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class HeadlessPublicDirectoryUpdaterFragment extends Fragment {

    public static final String TAG = HeadlessPublicDirectoryUpdaterFragment.class.getCanonicalName();
    private PublicDirectoryUpdater publicDirectoryUpdater;

    public static HeadlessPublicDirectoryUpdaterFragment newInstance() {
        return new HeadlessPublicDirectoryUpdaterFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps publicDirectoryUpdater, and whatever it has collected, when
        // the activity is rebuilt.
        setRetainInstance(true);
    }

    public void checkEmail(EmailAddress emailAddress, long uid) {
        // Only the uid of the first call is used; later calls reuse the existing updater whatever
        // uid they pass.
        if (publicDirectoryUpdater == null) {
            publicDirectoryUpdater = new PublicDirectoryUpdater(uid);
        }
        publicDirectoryUpdater.checkEmail(MailApplication.app, emailAddress);
    }

    public void checkAndDownloadPublicKeys(final Set<EmailAddress> emailAddresses, long uid) {
        for (EmailAddress emailAddress : emailAddresses) {
            checkEmail(emailAddress, uid);
        }
    }

    public void importPublicKeys() {
        // Before any check or remove there is no updater, so nothing is imported.
        if (publicDirectoryUpdater != null) {
            publicDirectoryUpdater.importKeys(MailApplication.app);
        }
    }

    public List<PGPKeyInfoWrapper> getPublicKeys(Set<EmailAddress> emailAddresses) {
        return publicDirectoryUpdater == null ? Collections.<PGPKeyInfoWrapper>emptyList() : publicDirectoryUpdater.getKeysInfoDropOthers(emailAddresses);
    }

    public void removeEmail(String email, long uid) {
        if (publicDirectoryUpdater == null) {
            publicDirectoryUpdater = new PublicDirectoryUpdater(uid);
        }
        publicDirectoryUpdater.removeEmail(MailApplication.app, email);
    }
}
