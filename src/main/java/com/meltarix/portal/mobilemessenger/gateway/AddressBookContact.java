package com.meltarix.portal.mobilemessenger.gateway;

import java.util.List;

/**
 * One address book contact with its phone numbers and email addresses.
 */
public interface AddressBookContact {

    String getId();

    String getName();

    String getImage();

    boolean isStarred();

    int getTimesContacted();

    List<String> getNumbers();

    List<String> getEmails();
}
