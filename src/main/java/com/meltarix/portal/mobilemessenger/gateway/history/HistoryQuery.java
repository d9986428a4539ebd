/*
 * Holds the parameters of one server-side history query (result limit, archive ID bounds, chat
 * partner and the IDs that tie replies to it) as a mutable bean that callers fill through setters.
 */
package com.meltarix.portal.mobilemessenger.gateway.history;

/**
 * equals and hashCode are not overridden, so HistoryManager's in-progress map matches a query only
 * by identity, and two queries with equal fields stay separate keys.
 */
public class HistoryQuery {

    /**
     * HistoryManager sets 10 for a chat's first catch-up batch and 20 for each later one.
     */
    private Integer maxResults;

    public Integer getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(Integer maxResults) {
        this.maxResults = maxResults;
    }

    /**
     * Only the conversations query sets this, from the last conversation sync archive ID; per-chat
     * queries leave it null.
     */
    private String afterArchiveId;

    public String getAfterArchiveId() {
        return afterArchiveId;
    }

    public void setAfterArchiveId(String afterArchiveId) {
        this.afterArchiveId = afterArchiveId;
    }

    private String beforeArchiveId;

    public String getBeforeArchiveId() {
        return beforeArchiveId;
    }

    public void setBeforeArchiveId(String beforeArchiveId) {
        this.beforeArchiveId = beforeArchiveId;
    }

    /**
     * The conversations query leaves this null; per-chat queries set the chat name or user JID.
     */
    private String with;

    public String getWith() {
        return with;
    }

    public void setWith(String with) {
        this.with = with;
    }

    /**
     * The stanza ID of the query.
     */
    private String stanzaId;

    public String getStanzaId() {
        return stanzaId;
    }

    public void setStanzaId(String stanzaId) {
        this.stanzaId = stanzaId;
    }

    /**
     * The query ID for this query, used to identify the result messages that belong to it.
     */
    private String queryId;

    public String getQueryId() {
        return queryId;
    }

    /**
     * HistoryResultCollector calls equals on this value for every incoming result message, so it
     * must be set before the collector is fed.
     */
    public void setQueryId(String queryId) {
        this.queryId = queryId;
    }
}
