/*
 * Builds a new list of Messenger wrappers on each call, one per IMPP property of the held vCard.
 * Each one is paired with a label taken from a property in the same vCard group.
 */
package com.meltarix.davsync.syncservice.legacy.data;

import ezvcard.VCard;
import ezvcard.property.Impp;
import ezvcard.property.RawProperty;
import ezvcard.property.VCardProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Messengers extends CEPContainer<Messenger> implements Serializable {
    private final VCard vCard;

    public Messengers(VCard vCard) {
        this.vCard = vCard;
    }

    public List<Messenger> getMessengers() {
        List<Messenger> messengers = new ArrayList<>(16);
        for (Impp impp : vCard.getImpps()) {
            messengers.add(new Messenger(impp, labelOf(impp)));
        }
        return messengers;
    }

    // Looks up the X-ABLabel property sharing the group of the given IMPP property
    private String labelOf(Impp impp) {
        // Ungrouped properties, and groups without an X-ABLabel raw property, get an empty label.
        // The first match in vCard order wins, so item1.IMPP paired with item1.X-ABLabel:GTalk
        // gets "GTalk".
        String group = impp.getGroup();
        if (group != null) {
            for (VCardProperty property : vCard.getProperties()) {
                if (group.equals(property.getGroup()) && property instanceof RawProperty) {
                    if ("X-ABLabel".equalsIgnoreCase(((RawProperty) property).getPropertyName())) {
                        return ((RawProperty) property).getValue();
                    }
                }
            }
        }
        return "";
    }
}
