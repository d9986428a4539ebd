/*
 * Wraps one vCard URL property and returns its value as text.
 */
package com.meltarix.davsync.syncservice.legacy.data;

public class Url extends BaseCEP {
    private ezvcard.property.Url url;

    public Url(ezvcard.property.Url url) {
        this.url = url;
    }

    public String getValue() {
        return url.getValue();
    }
}
