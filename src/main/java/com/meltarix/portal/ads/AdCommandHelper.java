/*
 * Helper methods for building ad requests: a nine-digit request value taken from a product of a
 * random factor and the nanosecond clock, a one-letter gender code, an expiry time read from a
 * URL's "valid" query parameter, and a check for whether ads should be suppressed. The methods
 * share no state and can be called in any order.
 */
package com.meltarix.portal.ads;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.meltarix.portal.android.lib.util.Gender;
import com.meltarix.portal.k9ui.billing.BillingProduct;
import com.meltarix.portal.k9ui.billing.BillingUserInventory;
import com.meltarix.portal.k9ui.utils.PaymailManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import timber.log.Timber;

public class AdCommandHelper {

    public String getWI() {
        // first 9 digits of a pseudo-random number derived from the current time
        long midSeed;

        long lTime = System.nanoTime();
        double rand = Math.random();
        rand *= 1000.0d;
        // A random factor in [0, 1000) times the nanosecond clock, truncated by the cast; for
        // example 2.5 times 400000000000 gives 1000000000000, whose first nine digits are
        // "100000000".
        midSeed = (long) (rand*lTime);

        String wi = String.valueOf(midSeed);
        wi = wi.substring(0, 9);
        return wi;

    }

    public String castGender(Gender gender) {

        /* male when value is unknown */
        if (gender.equals(Gender.FEMALE)) {
            return "w";
        } else if (gender.equals(Gender.MALE)) {
            return "m";
        } else return "m";
    }

    public long getValidTime(String url) {
        // Stays -1 when the parameter is absent or empty, or does not match the pattern.
        long valid = -1;
        Uri uri = Uri.parse(url);

        String validUntil = uri.getQueryParameter("valid");
        if (!TextUtils.isEmpty(validUntil)) {
            // The pattern has no zone field, so the value is read in the device's default time
            // zone and converted to epoch milliseconds.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            try {
                Date entryDate = sdf.parse(validUntil.trim());
                valid = entryDate.getTime();
            } catch (ParseException e) {
                Timber.e(e, "Could not parse valid date");
            }
        }

        return valid;
    }

    public boolean isAdfree(Context context) {
        BillingUserInventory mInventory = new BillingUserInventory(context);
        // Either an owned ad-free purchase or paying-customer status is enough to suppress ads.
        return mInventory.hasProduct(BillingProduct.ADFREE) || PaymailManager.isPayingCustomer();
    }
}
