// Stand-in for the in-app billing helper's Inventory (sample code of the billing library, not served): the products the user owns.
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.List;

public class Inventory {

    private final List<Purchase> purchases = new ArrayList<>();

    /**
     * Whether a purchase's sku matches the regular expression.
     */
    public boolean hasMatchingPurchase(String skuRegularExpression) {
        return getMatchingPurchase(skuRegularExpression) != null;
    }

    public Purchase getMatchingPurchase(String skuRegularExpression) {
        for (Purchase purchase : purchases) {
            if (purchase.getSku().matches(skuRegularExpression)) {
                return purchase;
            }
        }
        return null;
    }
}
