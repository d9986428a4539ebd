/*
 * Builds the outgoing history request IQ. Its query child carries a query id, then either a with
 * element naming one conversation partner or an empty last_per_jid element, then an optional set
 * block for paging. Callers fill the optional fields through the setters before the IQ is
 * serialized, and a null field leaves its element out.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.id.StanzaIdUtil;

/**
 * An IQ to request the history.
 *
 * <iq id='rq1' type='set'>
 * <query xmlns=’urn:1and1:xmpp:mam’ queryid=’qid’>
 * <with>jid</with>
 * <set xmlns='urn:1and1:xmpp:mam'>
 * <after>fbvxmpp-cs1dsawd-5487</after>
 * <max>50</max>
 * </set>
 * </query>
 * </iq>
 */
public class HistoryQueryIQ extends IQ {
    public static final String NAMESPACE = "urn:1and1:xmpp:mam";
    public static final String ELEMENT_NAME = "query";

    /**
     * Generated once in the constructor and written as the queryid attribute.
     */
    private final String queryId;
    private Integer maxResults;
    private String afterArchiveId;
    private String beforeArchiveId;
    private String with;

    public HistoryQueryIQ() {
        super(ELEMENT_NAME, NAMESPACE);
        this.queryId = StanzaIdUtil.newStanzaId();
    }

    public String getQueryId() {
        return queryId;
    }

    public Integer getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(Integer maxResults) {
        this.maxResults = maxResults;
    }

    public String getAfterArchiveId() {
        return afterArchiveId;
    }

    public void setAfterArchiveId(String afterArchiveId) {
        this.afterArchiveId = afterArchiveId;
    }

    public String getBeforeArchiveId() {
        return beforeArchiveId;
    }

    public void setBeforeArchiveId(String beforeArchiveId) {
        this.beforeArchiveId = beforeArchiveId;
    }

    public String getWith() {
        return with;
    }

    public void setWith(String with) {
        this.with = with;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder buff) {
        buff.attribute("queryid", queryId).rightAngleBracket();
        // With no partner set, the query sends an empty last_per_jid element in place of a with
        // element.
        if (with != null) {
            buff.element("with", with);
        } else {
            buff
                    .halfOpenElement("last_per_jid")
                    .closeEmptyElement();
        }

        // The set block is written only when at least one paging field is non-null, and its
        // children always come in before, after, max order; for afterArchiveId a1 and maxResults
        // 50 it becomes <set xmlns=...><after>a1</after><max>50</max></set>.
        if (beforeArchiveId != null || afterArchiveId != null || maxResults != null) {
            buff.halfOpenElement("set")
                    .xmlnsAttribute(NAMESPACE)
                    .rightAngleBracket();

            if (beforeArchiveId != null) {
                buff.element("before", beforeArchiveId);
            }
            if (afterArchiveId != null) {
                buff.element("after", afterArchiveId);
            }
            if (maxResults != null) {
                buff.element("max", maxResults.toString());
            }
            buff.closeElement("set");
        }

        return buff;
    }

    @Override
    public String toString() {
        return getChildElementXML().toString();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Only the four optional query fields are copied; the copy's own constructor gives it a
        // new query id instead of this one's.
        final HistoryQueryIQ result = new HistoryQueryIQ();
        result.maxResults = maxResults;
        result.afterArchiveId = afterArchiveId;
        result.beforeArchiveId = beforeArchiveId;
        result.with = with;

        return result;
    }

}
