/*
 * Reads a parsed vCard on demand and exposes the fields that contact sync writes to the device:
 * family and given name, first nickname, first title, name prefixes, birthday, first organization
 * value, first photo URL and first note. A missing property yields null. Each multi-valued section
 * (emails, addresses, phones, URLs, messengers) comes back as a new wrapper over the same vCard,
 * so nothing is cached and each call reflects the vCard's current content.
 */
package com.meltarix.davsync.syncservice.legacy.data;

import android.text.TextUtils;

import ezvcard.VCard;
import ezvcard.property.Organization;
import ezvcard.property.Photo;
import ezvcard.property.Title;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Contact extends OwnerDependable implements Serializable {
    private final VCard vCard;
    private final String etag;

    public Contact(VCard vCard, String etag) {
        this.vCard = vCard;
        this.etag = etag;
    }

    public String getName() {
        return vCard.getStructuredName() == null ? null : vCard.getStructuredName().getFamily();
    }

    public String getFirstName() {
        return vCard.getStructuredName() == null ? null : vCard.getStructuredName().getGiven();
    }

    /**
     * Only the first nickname value is used, so a nickname property with no values gives null, the
     * same as having no nickname.
     */
    public String getShortName() {
        String nickname = null;
        if (vCard.getNickname() != null) {
            List<String> nicknames = vCard.getNickname().getValues();
            if (!nicknames.isEmpty()) {
                nickname = nicknames.get(0);
            }
        }
        return nickname;
    }

    public String getTitle() {
        List<Title> titles = vCard.getTitles();
        return titles.isEmpty() ? null : titles.get(0).getValue();
    }

    public String getSalutation() {
        // Joins all name prefixes with single spaces, so [Dr., Prof.] becomes "Dr. Prof.". A name
        // with no prefixes gives an empty string rather than null.
        return vCard.getStructuredName() == null ? null : TextUtils.join(" ", vCard.getStructuredName().getPrefixes());
    }

    public Date getBirthday() {
        return vCard.getBirthday() == null ? null : vCard.getBirthday().getDate();
    }

    public String getPosition() {
        return null;
    }

    public String getCompany() {
        Organization organization = vCard.getOrganization();
        return organization == null ? null : organization.getValues().get(0);
    }

    public String getPicture() {
        List<Photo> photos = vCard.getPhotos();
        return photos == null || photos.isEmpty() ? null :photos.get(0).getUrl();
    }

    public String getComment() {
        return vCard.getNotes() == null || vCard.getNotes().isEmpty() ? null : vCard.getNotes().get(0).getValue();
    }

    public Emails getEmails() {
        return new Emails(vCard);
    }

    public Addresses getAddresses() {
        return new Addresses(vCard);
    }

    public Phones getPhones() {
        return new Phones(vCard);
    }

    public Phones getVoips() {
        return null;
    }

    public Urls getUrls() {
        return new Urls(vCard);
    }

    public Messengers getMessengers() {
        return new Messengers(vCard);
    }
}
