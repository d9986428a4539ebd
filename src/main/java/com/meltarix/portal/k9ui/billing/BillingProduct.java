package com.meltarix.portal.k9ui.billing;

/**
 * The products that can be bought in the app. A purchase belongs to a product when its sku
 * matches the product's regular expression.
 */
public enum BillingProduct {
    ADFREE(".*adfree.*");

    private final String skuRegularExpression;

    BillingProduct(String skuRegularExpression) {
        this.skuRegularExpression = skuRegularExpression;
    }

    public String getSkuRegularExpression() {
        return skuRegularExpression;
    }
}
