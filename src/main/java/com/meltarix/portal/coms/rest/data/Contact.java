/*
 * Data holder for one contact, filled by Jackson field by field and read through getters only.
 * Simple values are strings, a salutation and a birthday date. Entries that can repeat sit in
 * container objects (Emails, Addresses, Phones, Urls, Messengers), with Phones used for four kinds
 * of number. A field missing from the JSON stays null.
 */
package com.meltarix.portal.coms.rest.data;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;

import java.io.Serializable;
import java.util.Date;

/**
 * A COMS contact.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Contact extends OwnerDependable implements Serializable {

    /**
     * Any salutation not listed reads as UNKNOWN.
     */
    public enum Salutation {
        MR, MRS, UNKNOWN;

        /**
         * Jackson maps the JSON string through this factory, so an unlisted or differently cased
         * value, such as "mr", becomes UNKNOWN instead of failing deserialization.
         */
        @JsonCreator
        public static Salutation of(String name) {
            for (Salutation salutation : values()) {
                if (salutation.name().equals(name)) {
                    return salutation;
                }
            }
            return UNKNOWN;
        }
    }

    private String uri;
    private String name;
    private String firstName;
    private String shortName;
    private String title;
    private Salutation salutation;
    private Date birthday;
    private String position;
    private String company;
    private String picture;
    private String comment;
    private Emails emails;
    private Addresses addresses;
    private Phones phones;
    /**
     * mobilePhones, faximiles and voips share the Phones type with phones; only the field tells
     * which kind of number an entry is.
     */
    private Phones mobilePhones;
    private Phones faximiles;
    private Phones voips;
    private Urls urls;
    private Messengers messengers;

    public String getUri() {
        return uri;
    }

    public String getName() {
        return name;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getShortName() {
        return shortName;
    }

    public String getTitle() {
        return title;
    }

    public Salutation getSalutation() {
        return salutation;
    }

    public Date getBirthday() {
        return birthday;
    }

    public String getPosition() {
        return position;
    }

    public String getCompany() {
        return company;
    }

    public String getPicture() {
        return picture;
    }

    public String getComment() {
        return comment;
    }

    public Emails getEmails() {
        return emails;
    }

    public Addresses getAddresses() {
        return addresses;
    }

    public Phones getPhones() {
        return phones;
    }

    public Phones getMobilePhones() {
        return mobilePhones;
    }

    public Phones getFaximiles() {
        return faximiles;
    }

    public Phones getVoips() {
        return voips;
    }

    public Urls getUrls() {
        return urls;
    }

    public Messengers getMessengers() {
        return messengers;
    }
}
