/*
 * Wraps one vCard telephone property and turns its TYPE parameters into an Android Phone type
 * constant and a preferred flag.
 */
package com.meltarix.davsync.syncservice.legacy.data;

import android.provider.ContactsContract.CommonDataKinds;

import ezvcard.parameter.TelephoneType;
import ezvcard.property.Telephone;

import java.util.List;
import java.util.Locale;

public class Phone extends BaseCEP {
    private Telephone tel;

    public Phone(Telephone tel) {
        this.tel = tel;
    }

    public String getValue() {
        return tel.getText();
    }

    /**
     * Picks a type in three tiers. A FAX parameter selects among the fax types; otherwise CELL
     * selects among the mobile types; otherwise the plain home, other or work types apply.
     */
    public int getType() {
        List<TelephoneType> types = tel.getTypes();
        // Fax outranks cell, so [cell, fax, work] is handled here and gives TYPE_FAX_WORK. A fax
        // with no HOME, OTHER or WORK falls back to TYPE_OTHER_FAX.
        if (types.contains(TelephoneType.FAX)) {
            for (TelephoneType type : types) {
                switch (type.getValue().toUpperCase(Locale.ENGLISH)) {
                    case "HOME":
                        return CommonDataKinds.Phone.TYPE_FAX_HOME;
                    case "OTHER":
                        return CommonDataKinds.Phone.TYPE_OTHER_FAX;
                    case "WORK":
                        return CommonDataKinds.Phone.TYPE_FAX_WORK;
                }
            }
            return CommonDataKinds.Phone.TYPE_OTHER_FAX;
        }
        // Within cell, WORK gives TYPE_WORK_MOBILE, while HOME or no qualifier gives TYPE_MOBILE,
        // so [cell, home] and [cell] both map to TYPE_MOBILE.
        if (types.contains(TelephoneType.CELL)) {
            for (TelephoneType type : types) {
                switch (type.getValue().toUpperCase(Locale.ENGLISH)) {
                    case "HOME":
                        return CommonDataKinds.Phone.TYPE_MOBILE;
                    case "WORK":
                        return CommonDataKinds.Phone.TYPE_WORK_MOBILE;
                }
            }
            return CommonDataKinds.Phone.TYPE_MOBILE;
        }
        // In every tier the first matching type in list order wins, so [work, home] gives
        // TYPE_WORK. With no match the result is TYPE_OTHER.
        for (TelephoneType type : types) {
            switch (type.getValue().toUpperCase(Locale.ENGLISH)) {
                case "HOME":
                    return CommonDataKinds.Phone.TYPE_HOME;
                case "OTHER":
                    return CommonDataKinds.Phone.TYPE_OTHER;
                case "WORK":
                    return CommonDataKinds.Phone.TYPE_WORK;
            }
        }
        return CommonDataKinds.Phone.TYPE_OTHER;
    }

    public boolean isPreferred() {
        return tel.getTypes().contains(TelephoneType.PREF);
    }
}
