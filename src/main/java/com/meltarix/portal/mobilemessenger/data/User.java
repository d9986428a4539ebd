/*
 * Holds one contact entry: ids, name, image URI, starred flag, contact count and number of phone
 * numbers. It also defines SUGGESTED_USERS_COMPARATOR, which ranks users by starred flag and then
 * by timesContacted. The comparator reads the private fields directly rather than through the
 * getters, treating a null starred as false and a null timesContacted as 0.
 */
package com.meltarix.portal.mobilemessenger.data;

import java.util.Comparator;

public class User {

    /**
     * Puts starred users before unstarred ones, and among equals puts the higher timesContacted
     * first. A starred user contacted 2 times comes before an unstarred one contacted 10 times.
     * Between two unstarred users with 3 and 7 contacts, compareTimesContacted(3, 7) returns 1, so
     * the user with 7 goes first. Full ties return 0, leaving their order to the sort that uses
     * this comparator.
     */
    public static final Comparator<User> SUGGESTED_USERS_COMPARATOR = new Comparator<User>() {
        @Override
        public int compare(User lhs, User rhs) {
            int result;
            if ((result = compareStarred(lhs, rhs)) != 0) {
                return result;
            }
            if ((result = compareTimesContacted(lhs, rhs)) != 0) {
                return result;
            }
            // Reaching this line means both comparisons returned 0, so result is always 0 here.
            return result;
        }

        private int compareStarred(User u1, User u2) {
            // A null User argument, as opposed to a null field, throws NullPointerException on
            // this dereference.
            boolean s1 = u1.starred != null ? u1.starred : false;
            boolean s2 = u2.starred != null ? u2.starred : false;
            if (s1 != s2) {
                return s1 ? -1 : 1;
            }
            return 0;
        }

        private int compareTimesContacted(User u1, User u2) {
            int t1 = u1.timesContacted != null ? u1.timesContacted : 0;
            int t2 = u2.timesContacted != null ? u2.timesContacted : 0;
            if (t1 != t2) {
                // Reversed from natural order: the smaller count returns 1, so it sorts after the
                // larger one.
                return (t1 < t2) ? 1 : -1;
            }
            return 0;
        }
    };

    private Long id;
    private String rawContactId;
    private String name;
    private String contactImageUri;
    private Boolean starred;
    private Integer timesContacted;
    private Integer numPhoneNumbers;

    public User() {
    }

    public User(Long id) {
        this.id = id;
    }

    public User(Long id, String rawContactId, String name, String contactImageUri, Boolean starred,
                Integer timesContacted, Integer numPhoneNumbers) {
        this.id = id;
        this.rawContactId = rawContactId;
        this.name = name;
        this.contactImageUri = contactImageUri;
        this.starred = starred;
        this.timesContacted = timesContacted;
        this.numPhoneNumbers = numPhoneNumbers;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRawContactId() {
        return rawContactId;
    }

    public void setRawContactId(String rawContactId) {
        this.rawContactId = rawContactId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContactImageUri() {
        return contactImageUri;
    }

    public void setContactImageUri(String contactImageUri) {
        this.contactImageUri = contactImageUri;
    }

    public Boolean getStarred() {
        return starred;
    }

    public void setStarred(Boolean starred) {
        this.starred = starred;
    }

    public Integer getTimesContacted() {
        return timesContacted;
    }

    public void setTimesContacted(Integer timesContacted) {
        this.timesContacted = timesContacted;
    }

    public Integer getNumPhoneNumbers() {
        return numPhoneNumbers;
    }

    public void setNumPhoneNumbers(Integer numPhoneNumbers) {
        this.numPhoneNumbers = numPhoneNumbers;
    }

    @Override
    public String toString() {
        return "User{" +
                "id=" + id +
                ", rawContactId='" + rawContactId + '\'' +
                ", name='" + name + '\'' +
                ", contactImageUri='" + contactImageUri + '\'' +
                ", starred=" + starred +
                ", timesContacted=" + timesContacted +
                '}';
    }
}
