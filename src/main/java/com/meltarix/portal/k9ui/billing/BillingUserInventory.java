package com.meltarix.portal.k9ui.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

/**
 * The products the user owns, as last reported by the store, kept on the device so ads can be
 * decided without asking the store each time. The store is asked again once a day.
 */
public class BillingUserInventory {

    private static final String PREFS_NAME = "billing_user_inventory";
    private static final String KEY_UPDATED_AT = "updated_at";
    private static final long UPDATE_INTERVAL = DateUtils.DAY_IN_MILLIS;

    private final SharedPreferences preferences;

    public BillingUserInventory(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean hasProduct(BillingProduct product) {
        return preferences.getBoolean(product.name(), false);
    }

    public void addProduct(BillingProduct product) {
        preferences.edit().putBoolean(product.name(), true).apply();
    }

    public void removeProduct(BillingProduct product) {
        preferences.edit().remove(product.name()).apply();
    }

    public boolean needsUpdate() {
        long updatedAt = preferences.getLong(KEY_UPDATED_AT, 0);
        long now = System.currentTimeMillis();
        return updatedAt > now || now - updatedAt >= UPDATE_INTERVAL;
    }

    public void setUpdatedNow() {
        preferences.edit().putLong(KEY_UPDATED_AT, System.currentTimeMillis()).apply();
    }
}
