package com.meltarix.portal.mobilemessenger.gateway;

import java.util.List;

/**
 * Read access to the device's address book.
 */
public interface AddressBookConnection {

    /**
     * @param userCountryCode the user's country, used to bring phone numbers into international form
     */
    List<AddressBookContact> getFullAddressBook(String userCountryCode);
}
