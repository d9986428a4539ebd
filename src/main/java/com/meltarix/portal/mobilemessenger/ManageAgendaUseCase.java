package com.meltarix.portal.mobilemessenger;

import com.meltarix.portal.mobilemessenger.protocol.BuddyListener;
import com.meltarix.portal.mobilemessenger.protocol.Contact;

import java.util.List;

public class ManageAgendaUseCase {

    private ManageAgendaUseCase() {
    }

    /**
     * Add contacts.
     *
     * @param connectionToken parameters
     * @param contacts        Contacts to be added
     * @param buddyListener   listeners
     */
    public static void addContacts(ConnectionToken connectionToken,
                                   List<Contact> contacts,
                                   BuddyListener buddyListener) {
        // This only starts the request; results arrive through buddyListener.
        connectionToken.getProtocol().addContacts(contacts, buddyListener);
    }

    /**
     * Request contacts.
     *
     * @param connectionToken parameter
     * @param currentVersion  Version number of client as given by last stored roster.
     * @param remoteVersion   Version number of the remote roster.
     * @param buddyListener   Listener
     */
    public static void getContacts(ConnectionToken connectionToken, String currentVersion, String remoteVersion, BuddyListener buddyListener) {
        // Both version strings go to the protocol unchanged; the contacts arrive through
        // buddyListener.
        connectionToken.getProtocol().getContacts(currentVersion, remoteVersion, buddyListener);
    }
}
