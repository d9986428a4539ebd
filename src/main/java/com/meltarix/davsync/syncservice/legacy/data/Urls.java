/*
 * Builds a new list of Url wrappers on each call from the held vCard's URL properties, kept in
 * vCard order.
 */
package com.meltarix.davsync.syncservice.legacy.data;

import ezvcard.VCard;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Urls extends CEPContainer<Url> implements Serializable {
    private final VCard vCard;

    public Urls(VCard vCard) {
        this.vCard = vCard;
    }

    public List<Url> getUrls() {
        List<Url> urls = new ArrayList<>(16);
        for (ezvcard.property.Url url : vCard.getUrls()) {
            urls.add(new Url(url));
        }
        return urls;
    }
}
