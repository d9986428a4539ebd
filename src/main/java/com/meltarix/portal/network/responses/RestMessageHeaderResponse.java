/*
 * Holds the header-level view of one mail message: flags, trusted-sender data, addressing fields,
 * the attachment list and the URIs of the mail and its body. The convenience predicates turn
 * nullable Boolean attributes into plain booleans, treating a missing attribute object or a null
 * flag as false. Attachments are filtered when set: setAttachment builds a new list without
 * entries of type application/pgp-encrypted, so hasAttachments and getAttachment only see the
 * rest. MessageHeader accepts replyTo either as a list or, through Jackson's single-value-as-array
 * feature, as a single string.
 */
package com.meltarix.portal.network.responses;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.ArrayList;
import java.util.List;

public class RestMessageHeaderResponse {

    /**
     * Any of these nested parts may be null when absent, which is why the predicates below check
     * for null before reading them.
     */
    MessageAttribute attribute;
    MessageSecurity security;
    MessageHeader mailHeader;
    MessageAttachments attachments;
    String mailURI;
    String mailBodyURI;

    /**
     * True only for a non-empty filtered list, so a message whose only attachments were
     * pgp-encrypted parts reports none.
     */
    public boolean hasAttachments() {
        return attachments != null && attachments.getAttachment() != null && attachments.getAttachment().size() > 0;
    }

    /**
     * Boolean.TRUE.equals avoids unboxing a null flag; a null attribute object and a null read
     * value both give false. The three predicates below follow the same rule.
     */
    public boolean isSeen() {
        return attribute != null && Boolean.TRUE.equals(attribute.getRead());
    }

    public boolean isForwarded() {
        return attribute != null && Boolean.TRUE.equals(attribute.getForwarded());
    }

    public boolean isReplied() {
        return attribute != null && Boolean.TRUE.equals(attribute.getReplied());
    }

    public boolean isFlagged() {
        return attribute != null && Boolean.TRUE.equals(attribute.getFlagged());
    }

    /**
     * Trust needs all three parts: senderTrusted is true and both the open-mail and inbox-mail
     * seal URIs are present. The brand URIs, logoId and checkId do not affect the result.
     */
    public boolean isTrustedSender() {
        boolean trusted = false;
        if (security != null) {
            // Checking for null before unboxing keeps an absent senderTrusted from throwing a
            // NullPointerException.
            boolean senderTrusted = security.getSenderTrusted() != null
                    && security.getSenderTrusted();
            trusted = senderTrusted
                    && security.getTrustedSenderOpenMailSealURI() != null
                    && security.getTrustedSenderInboxMailSealURI() != null;
        }
        return trusted;
    }

    public void setMailURI(String mailURI) {
        this.mailURI = mailURI;
    }

    public void setMailBodyURI(String mailBodyURI) {
        this.mailBodyURI = mailBodyURI;
    }

    public String getMailURI() {
        return mailURI;
    }

    public String getMailBodyURI() {
        return mailBodyURI;
    }

    public MessageHeader getMailHeader() {
        return mailHeader;
    }

    public MessageAttribute getAttribute() {
        return attribute;
    }

    public MessageAttachments getAttachments() {
        return attachments;
    }

    public MessageSecurity getSecurity() {
        return security;
    }

    public void setMailHeader(MessageHeader mailHeader) {
        this.mailHeader = mailHeader;
    }

    public void setAttribute(MessageAttribute attribute) {
        this.attribute = attribute;
    }

    public void setAttachments(MessageAttachments attachments) {
        this.attachments = attachments;
    }

    public void setSecurity(MessageSecurity security) {
        this.security = security;
    }

    /**
     * attachment stays null until setAttachment receives a non-null list; hasAttachments handles
     * that case.
     */
    public static class MessageAttachments {
        List<MessageAttachment> attachment;

        /**
         * Builds a new list rather than keeping the caller's, dropping entries whose contentType
         * equals application/pgp-encrypted ignoring case; an entry with a null contentType is
         * kept, since equalsIgnoreCase(null) is false. Example: [pdf, application/pgp-encrypted,
         * image] becomes [pdf, image]. A null argument leaves the current list untouched.
         */
        public void setAttachment(List<MessageAttachment> attachments) {
            if (attachments != null) {
                this.attachment = new ArrayList<>();

                for (MessageAttachment attachment : attachments) {
                    if (!"application/pgp-encrypted"
                            .equalsIgnoreCase(attachment.contentType)) {
                        this.attachment.add(attachment);
                    }
                }
            }
        }

        public List<MessageAttachment> getAttachment() {
            return attachment;
        }
    }

    /**
     * estimatedSize and inline are boxed, so an absent value stays null instead of 0 or false.
     */
    public static class MessageAttachment {
        String contentType;
        String filename;
        String attachmentURI;
        String temporaryURIfactoryURI;
        Integer estimatedSize;
        Boolean inline;

        public String getContentType() {
            return contentType;
        }

        public String getFilename() {
            return filename;
        }

        public String getAttachmentURI() {
            return attachmentURI;
        }

        public String getTemporaryURIfactoryURI() {
            return temporaryURIfactoryURI;
        }

        public Integer getEstimatedSize() {
            return estimatedSize;
        }

        public Boolean getInline() {
            return inline;
        }

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public void setAttachmentURI(String attachmentURI) {
            this.attachmentURI = attachmentURI;
        }

        public void setTemporaryURIfactoryURI(String temporaryURIfactoryURI) {
            this.temporaryURIfactoryURI = temporaryURIfactoryURI;
        }

        public void setEstimatedSize(Integer estimatedSize) {
            this.estimatedSize = estimatedSize;
        }

        public void setInline(Boolean inline) {
            this.inline = inline;
        }
    }

    /**
     * Only senderTrusted and the two seal URIs feed isTrustedSender; the brand URIs, logoId,
     * checkId and brandLogo are only read through their getters.
     */
    public static class MessageSecurity {
        Boolean senderTrusted;
        String trustedSenderOpenMailSealURI;
        String trustedSenderInboxMailSealURI;
        String trustedSenderOpenMailBrandURI;
        String trustedSenderInboxMailBrandURI;
        String logoId;
        String checkId;
        Boolean brandLogo;

        public Boolean getSenderTrusted() {
            return senderTrusted;
        }

        public String getTrustedSenderOpenMailSealURI() {
            return trustedSenderOpenMailSealURI;
        }

        public String getTrustedSenderInboxMailSealURI() {
            return trustedSenderInboxMailSealURI;
        }

        public String getTrustedSenderOpenMailBrandURI() {
            return trustedSenderOpenMailBrandURI;
        }

        public String getTrustedSenderInboxMailBrandURI() {
            return trustedSenderInboxMailBrandURI;
        }

        public String getLogoId() {
            return logoId;
        }

        public String getCheckId() {
            return checkId;
        }

        public Boolean getBrandLogo() {
            return brandLogo;
        }

        public void setSenderTrusted(Boolean senderTrusted) {
            this.senderTrusted = senderTrusted;
        }

        public void setTrustedSenderOpenMailSealURI(
                String trustedSenderOpenMailSealURI) {
            this.trustedSenderOpenMailSealURI = trustedSenderOpenMailSealURI;
        }

        public void setTrustedSenderInboxMailSealURI(
                String trustedSenderInboxMailSealURI) {
            this.trustedSenderInboxMailSealURI = trustedSenderInboxMailSealURI;
        }

        public void setTrustedSenderOpenMailBrandURI(
                String trustedSenderOpenMailBrandURI) {
            this.trustedSenderOpenMailBrandURI = trustedSenderOpenMailBrandURI;
        }

        public void setTrustedSenderInboxMailBrandURI(
                String trustedSenderInboxMailBrandURI) {
            this.trustedSenderInboxMailBrandURI = trustedSenderInboxMailBrandURI;
        }

        public void setLogoId(String logoId) {
            this.logoId = logoId;
        }

        public void setCheckId(String checkId) {
            this.checkId = checkId;
        }

        public void setBrandLogo(Boolean brandLogo) {
            this.brandLogo = brandLogo;
        }
    }

    /**
     * date is a boxed Long, so an absent value is null; to, cc, bcc and replyTo each hold a list
     * of strings.
     */
    public static class MessageHeader {
        String subject;
        Long date;
        String from;
        List<String> cc;
        List<String> bcc;
        List<String> to;
        List<String> replyTo;

        /**
         * Jackson binds replyTo to the list overload only, which takes one string as a one-element
         * list (an empty string as an empty list). Called directly, a non-empty string becomes a
         * one-element list; an empty or null string leaves the field unchanged.
         */
        @JsonIgnore
        public void setReplyTo(String replyTo) {
            if (!TextUtils.isEmpty(replyTo)) {
                this.replyTo = new ArrayList<>();
                this.replyTo.add(replyTo);
            }
        }
        
        /**
         * Stores the given list object itself, including null, with no copy or filtering.
         */
        @JsonSetter("replyTo")
        @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
        public void setReplyTo(List<String> replyTo) {
            this.replyTo = replyTo;
        }

        public String getSubject() {
            return subject;
        }

        public Long getDate() {
            return date;
        }

        public String getFrom() {
            return from;
        }

        public List<String> getCc() {
            return cc;
        }

        public List<String> getBcc() {
            return bcc;
        }

        public List<String> getTo() {
            return to;
        }

        public List<String> getReplyTo() {
            return replyTo;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public void setDate(Long date) {
            this.date = date;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public void setCc(List<String> cc) {
            this.cc = cc;
        }

        public void setBcc(List<String> bcc) {
            this.bcc = bcc;
        }

        public void setTo(List<String> to) {
            this.to = to;
        }
    }

    /**
     * Each flag is a boxed Boolean, so an unset flag is null. The outer predicates read that as
     * false for read, replied, forwarded and flagged, while spam, hasHtmlDisplayPart and pgpType
     * are only returned as stored.
     */
    public static class MessageAttribute {
        Boolean read;
        Boolean spam;
        Boolean replied;
        Boolean forwarded;
        Boolean flagged;
        Boolean hasHtmlDisplayPart;
        PgpType pgpType;

        public Boolean getRead() {
            return read;
        }

        public Boolean getSpam() {
            return spam;
        }

        public Boolean getReplied() {
            return replied;
        }

        public Boolean getForwarded() {
            return forwarded;
        }

        public Boolean getFlagged() {
            return flagged;
        }

        public Boolean getHasHtmlDisplayPart() {
            return hasHtmlDisplayPart;
        }

        public PgpType getPgpType() {
            return pgpType;
        }

        public void setRead(Boolean read) {
            this.read = read;
        }

        public void setSpam(Boolean spam) {
            this.spam = spam;
        }

        public void setReplied(Boolean replied) {
            this.replied = replied;
        }

        public void setForwarded(Boolean forwarded) {
            this.forwarded = forwarded;
        }

        public void setFlagged(Boolean flagged) {
            this.flagged = flagged;
        }

        public void setHasHtmlDisplayPart(Boolean hasHtmlDisplayPart) {
            this.hasHtmlDisplayPart = hasHtmlDisplayPart;
        }

        public void setPgpType(PgpType pgpType) {
            this.pgpType = pgpType;
        }
    }

    /**
     * Holds the PGP type as a single string under value, which this class does not interpret.
     */
    public static class PgpType {

        String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
