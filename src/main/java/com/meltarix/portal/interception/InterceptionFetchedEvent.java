package com.meltarix.portal.interception;

/**
 * Posted sticky when an authorised interception page was fetched for an account. The one-time
 * token in the url is valid only for a while after ottTimestamp.
 */
public class InterceptionFetchedEvent {

    private final String interceptionUrl;
    private final long ottTimestamp;
    private final String accountUuid;

    public InterceptionFetchedEvent(String interceptionUrl, long ottTimestamp, String accountUuid) {
        this.interceptionUrl = interceptionUrl;
        this.ottTimestamp = ottTimestamp;
        this.accountUuid = accountUuid;
    }

    public String getInterceptionUrl() {
        return interceptionUrl;
    }

    public long getOttTimestamp() {
        return ottTimestamp;
    }

    public String getAccountUuid() {
        return accountUuid;
    }
}
