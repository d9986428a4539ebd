package com.meltarix.portal.mobilemessenger.gateway;

/**
 * A contact of the agenda with its phone number, email and chat address (JID).
 */
public interface AgendaContact {

    String getPhoneNumber();

    String getEMail();

    String getChatAddress();

    void setChatAddress(String chatAddress);
}
