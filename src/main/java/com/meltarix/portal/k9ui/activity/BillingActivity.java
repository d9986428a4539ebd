/*
 * Runs a single store purchase with no screen of its own. Once the billing helper finishes setup,
 * onIabSetupFinished launches the flow for the sku taken from the data uri's host. The store's
 * reply passes through onActivityResult to the helper, and onIabPurchaseFinished adds every
 * matching product to the inventory and closes. The purchaseStarted flag lets only the first setup
 * callback launch a flow.
 */
package com.meltarix.portal.k9ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Purchase;
import com.melletix.k9.R;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.k9ui.billing.BillingData;
import com.meltarix.portal.k9ui.billing.BillingProduct;
import com.meltarix.portal.k9ui.billing.BillingUserInventory;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSection;
import com.meltarix.portal.ui.BaseActivity;

import javax.inject.Inject;

/**
 * Buys the product named by the data uri purchase://&lt;sku&gt; through the store and records it
 * in the local inventory. Without billing support it says so and closes.
 */
public class BillingActivity extends BaseActivity implements IabHelper.OnIabPurchaseFinishedListener {

    /**
     * Request code passed to launchPurchaseFlow; handleActivityResult uses it to recognise the
     * store's reply.
     */
    private static final int REQUEST_PURCHASE = 10001;

    @Inject
    Tracker trackerHelper;

    private boolean purchaseStarted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ComponentProvider.getApplicationComponent().inject(this);
        trackerHelper.callTracker(TrackerSection.BILLING_PRODUCT);
    }

    @Override
    protected void setupToolbar() {
        // no layout, the store shows the purchase
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        super.onIabSetupFinished(result);
        Uri data = getIntent().getData();
        if (purchaseStarted) {
            return;
        }
        // A failed setup and a launch without a uri end the same way: tracked as unsupported, a
        // toast, and finish.
        if (!result.isSuccess() || data == null) {
            trackerHelper.callTracker(TrackerSection.BILLING_NOT_SUPPORTED);
            Toast.makeText(this, R.string.billing_not_available, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Set before launching, so that a later setup callback arriving while the store is shown
        // returns early.
        purchaseStarted = true;
        trackerHelper.callTracker(TrackerSection.BILLING_BUY);
        getBillingHelper().launchPurchaseFlow(this, data.getHost(), REQUEST_PURCHASE, this,
                BillingData.generateDeveloperPayload());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (getBillingHelper() == null || !getBillingHelper().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        if (result.isSuccess() && BillingData.verifyDeveloperPayload(purchase)) {
            trackerHelper.callTracker(TrackerSection.BILLING_RETURN_SUCCESS);
            BillingUserInventory inventory = new BillingUserInventory(this);
            // A sku may match several products' patterns; each match is added, and nothing is
            // added if no pattern matches.
            for (BillingProduct product : BillingProduct.values()) {
                if (purchase.getSku().matches(product.getSkuRegularExpression())) {
                    inventory.addProduct(product);
                }
            }
        } else {
            trackerHelper.callTracker(TrackerSection.BILLING_RETURN_CANCEL);
        }
        // Runs on both branches, so the activity never stays open after the store returns.
        finish();
    }
}
