/*
 * Holds a message-header list response: a total count, a URI string and a list of header entries.
 * Plain getters and setters read and write the three fields.
 */
package com.meltarix.portal.network.responses;

import java.util.List;

public class RestMessagesHeadersListResponse {

    Integer totalCount;

    String mailsURI;

    List<RestMessageHeaderResponse> mail;

    /**
     * The stored value is a boxed Integer that is unboxed here, so setTotalCount must have run
     * first or this throws a NullPointerException.
     */
    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(final int totalCount) {
        this.totalCount = totalCount;
    }

    public void setMail(final List<RestMessageHeaderResponse> mail) {
        this.mail = mail;
    }

    public List<RestMessageHeaderResponse> getMail() {
        return mail;
    }

    public String getMailsURI() {
        return mailsURI;
    }

    public void setMailsURI(final String mailsURI) {
        this.mailsURI = mailsURI;
    }
}
