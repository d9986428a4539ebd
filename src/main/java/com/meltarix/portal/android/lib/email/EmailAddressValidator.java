/*
 * Checks email address syntax with one precompiled regex that also accepts non-ASCII letters such
 * as umlauts in the local part and the domain; the class also acts as an AutoCompleteTextView
 * validator.
 */
package com.meltarix.portal.android.lib.email;

import android.text.TextUtils;
import android.widget.AutoCompleteTextView;

import java.util.regex.Pattern;

public class EmailAddressValidator implements AutoCompleteTextView.Validator {

    private static final Pattern EMAIL_ADDRESS_UMLAUT;

    static {
        String localPart = "[a-zA-Z0-9\u00A0-\uD7FF\uF900-\uFDCF\uFDF0-\uFFEF\\+\\.\\_\\%\\-\\+]{1,256}";
        String domainName = "[a-zA-Z0-9\u00A0-\uD7FF\uF900-\uFDCF\uFDF0-\uFFEF][a-zA-Z0-9\u00A0-\uD7FF\uF900-\uFDCF\uFDF0-\uFFEF\\-äÄöÖüÜß]{0,64}";
        String topLevelDomain = "([A-Za-z][a-zA-Z0-9\\-]*){2,}";
        String emailRE = localPart + "\\@" + domainName + "(\\.{0,1}[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})*\\." + topLevelDomain;

        EMAIL_ADDRESS_UMLAUT = Pattern.compile(emailRE);
    }

    @Override
    public CharSequence fixText(CharSequence invalidText) {
        // Invalid text is replaced with an empty string, not corrected.
        return "";
    }

    @Override
    public boolean isValid(CharSequence text) {
        return isValidAddressOnly(text);
    }

    /**
     * @param text An address to be tested for email syntax.
     * @return true if the argument is an email address.  Otherwise, returns false.
     */
    public static boolean isValidAddressOnly(CharSequence text) {
        // Null or empty text is rejected before the regex runs.
        return !TextUtils.isEmpty(text) && EMAIL_ADDRESS_UMLAUT.matcher(text).matches();
    }
}
