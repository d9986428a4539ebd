/*
 * Wraps one vCard email property and gives its address, an Android Email type and a preferred
 * flag.
 */
package com.meltarix.davsync.syncservice.legacy.data;

import android.provider.ContactsContract.CommonDataKinds;

import ezvcard.parameter.EmailType;

import java.util.Locale;

public class Email extends BaseCEP {
    private final ezvcard.property.Email email;

    public Email(ezvcard.property.Email email) {
        this.email = email;
    }

    public String getValue() {
        return email.getValue();
    }

    public int getType() {
        // The first HOME, WORK or MOBILE in list order wins, compared case-insensitively. For
        // example, [internet, work] gives TYPE_WORK, and anything else gives TYPE_OTHER.
        for (EmailType type : email.getTypes()) {
            switch (type.getValue().toUpperCase(Locale.ENGLISH)) {
                case "HOME":
                    return CommonDataKinds.Email.TYPE_HOME;
                case "WORK":
                    return CommonDataKinds.Email.TYPE_WORK;
                case "MOBILE":
                    return CommonDataKinds.Email.TYPE_MOBILE;
            }
        }
        return CommonDataKinds.Email.TYPE_OTHER;
    }

    public boolean isPreferred() {
        return email.getTypes().contains(EmailType.PREF);
    }
}
