/*
 * Wraps one vCard address property and exposes its street, postal code, locality and country, plus
 * an Android StructuredPostal type and a preferred flag read from its TYPE parameters.
 */
package com.meltarix.davsync.syncservice.legacy.data;

import android.provider.ContactsContract.CommonDataKinds;

import ezvcard.parameter.AddressType;

import java.util.Locale;

public class Address extends BaseCEP {
    private final ezvcard.property.Address address;

    public Address(ezvcard.property.Address address) {
        this.address = address;
    }

    public String getStreet() {
        return address.getStreetAddress();
    }

    public String getPostalCode() {
        return address.getPostalCode();
    }

    public String getCity() {
        return address.getLocality();
    }

    public String getCountry() {
        return address.getCountry();
    }

    public int getType() {
        // The first HOME or WORK in list order wins, compared case-insensitively in the English
        // locale. For example, [pref, work] gives TYPE_WORK, and no match or an empty list gives
        // TYPE_OTHER.
        for (AddressType type : address.getTypes()) {
            switch (type.getValue().toUpperCase(Locale.ENGLISH)) {
                case "HOME":
                    return CommonDataKinds.StructuredPostal.TYPE_HOME;
                case "WORK":
                    return CommonDataKinds.StructuredPostal.TYPE_WORK;
            }
        }
        return CommonDataKinds.StructuredPostal.TYPE_OTHER;
    }

    public boolean isPreferred() {
        return address.getTypes().contains(AddressType.PREF);
    }
}
