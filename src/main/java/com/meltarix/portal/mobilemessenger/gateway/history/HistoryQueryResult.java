package com.meltarix.portal.mobilemessenger.gateway.history;

import com.meltarix.portal.mobilemessenger.protocol.HistoryResultMessage;

import java.util.List;

/**
 * The end of a history query's result set: the last archive id it holds (null if it is empty),
 * whether it is the last page, and the messages collected for it.
 */
public class HistoryQueryResult {

    private final String lastArchiveId;
    private final Boolean lastPage;
    private final String stanzaId;
    private List<HistoryResultMessage> messages;

    public HistoryQueryResult(String lastArchiveId, Boolean lastPage, String stanzaId) {
        this.lastArchiveId = lastArchiveId;
        this.lastPage = lastPage;
        this.stanzaId = stanzaId;
    }

    public String getLastArchiveId() {
        return lastArchiveId;
    }

    public Boolean getLastPage() {
        return lastPage;
    }

    public List<HistoryResultMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<HistoryResultMessage> messages) {
        this.messages = messages;
    }

    @Override
    public String toString() {
        return "HistoryQueryResult{" + stanzaId + ", last " + lastArchiveId + ", lastPage=" + lastPage + '}';
    }
}
