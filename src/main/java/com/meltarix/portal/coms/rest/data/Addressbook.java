/*
 * Address book record serialised with Jackson, carrying its own URI plus URIs for its contacts and
 * groups. Null fields are left out of the JSON. The getters for id, revision and uasAccountId are
 * marked JsonIgnore, while their setters stay public so code can still fill them in.
 */
package com.meltarix.portal.coms.rest.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Addressbook extends OwnerDependable implements Serializable {

    String uri;

    String contactsUri;

    String groupsUri;

    Long id;

    String uasAccountId;

    Integer revision;

    public Addressbook() {
    }

    @JsonIgnore
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getContactsUri() {
        return contactsUri;
    }

    public void setContactsUri(String contactsUri) {
        this.contactsUri = contactsUri;
    }

    public String getGroupsUri() {
        return groupsUri;
    }

    public void setGroupsUri(String groupsUri) {
        this.groupsUri = groupsUri;
    }

    @JsonIgnore
    public Integer getRevision() {
        // An unset revision reads as 1, so callers never get null, and setRevision(null) makes the
        // getter return 1 again.
        return revision != null ? revision : 1;
    }

    public void setRevision(Integer revision) {
        this.revision = revision;
    }

    @JsonIgnore
    public String getUasAccountId() {
        return uasAccountId;
    }

    public void setUasAccountId(String uasAccountId) {
        this.uasAccountId = uasAccountId;
    }
}
