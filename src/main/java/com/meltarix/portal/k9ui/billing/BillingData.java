/*
 * Static helpers for in-app billing: the billing key is read from a string resource through the
 * application instance, and each developer payload is a freshly generated random UUID string.
 */
package com.meltarix.portal.k9ui.billing;

import com.android.vending.billing.Purchase;
import com.melletix.k9.MailApplication;
import com.melletix.k9.R;

import java.util.UUID;

public class BillingData {

    private BillingData() { }

    public static String getBillingKey() {
        return MailApplication.app.getString(R.string.billing_key);
    }

    public static String generateDeveloperPayload() {
        // A new random value on every call, so two purchases never share a payload unless the
        // caller reuses one.
        return UUID.randomUUID().toString();
    }

    /** Accepts every purchase; the payload is not checked here. */
    public static boolean verifyDeveloperPayload(Purchase purchase) {
        return true;
    }
}
