/*
 * Data holder for one ad, filled by Jackson from the server JSON through its setters, with unknown
 * JSON fields ignored. Fields whose accessors carry @JsonIgnore never come from or go into JSON;
 * NativeMessageAdsDatabase keeps them in separate columns and sets them after reading a row.
 * isFreereaderAd, isValidNma and shouldCallTracker derive their answers from the stored fields
 * only.
 */
package com.meltarix.portal.ads.nma;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * One native message ad as delivered by the ad server. It is shown as a mail in the inbox at the
 * given position. htmlContent, read, deleted and lastTracked are kept on the device only.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NativeMessageAdResponse {

    /**
     * Compared against type with case ignored.
     */
    private static final String TYPE_FREEREADER = "freereader";

    private String uuid;
    private String type;
    private String subject;
    private String sender;
    private String previewText;
    private String promotext;
    private String contentUrl;
    private String iconURI;
    private String optOutUrl;
    /**
     * Stays 0 when the JSON omits position.
     */
    private int position;
    /**
     * Stays -1 when the JSON omits validUntil; the database treats any value above -1 that lies
     * before the current time as expired.
     */
    private long validUntil = -1;
    private String trackingClick;
    private String trackingDelete;
    /**
     * Starts empty, and the setter replaces null with a new list, so getTrackingDisplay never
     * returns null.
     */
    private List<String> trackingDisplay = new ArrayList<>();

    private String htmlContent;
    private boolean read;
    private boolean deleted;
    /**
     * Stays 0 until a display is tracked; shouldCallTracker depends on that default.
     */
    private long lastTracked;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getPreviewText() {
        return previewText;
    }

    public void setPreviewText(String previewText) {
        this.previewText = previewText;
    }

    public String getPromotext() {
        return promotext;
    }

    public void setPromotext(String promotext) {
        this.promotext = promotext;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getIconURI() {
        return iconURI;
    }

    public void setIconURI(String iconURI) {
        this.iconURI = iconURI;
    }

    public String getOptOutUrl() {
        return optOutUrl;
    }

    public void setOptOutUrl(String optOutUrl) {
        this.optOutUrl = optOutUrl;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * -1 when the ad does not expire.
     */
    public long getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(long validUntil) {
        this.validUntil = validUntil;
    }

    public String getTrackingClick() {
        return trackingClick;
    }

    public void setTrackingClick(String trackingClick) {
        this.trackingClick = trackingClick;
    }

    public String getTrackingDelete() {
        return trackingDelete;
    }

    public void setTrackingDelete(String trackingDelete) {
        this.trackingDelete = trackingDelete;
    }

    public List<String> getTrackingDisplay() {
        return trackingDisplay;
    }

    public void setTrackingDisplay(List<String> trackingDisplay) {
        this.trackingDisplay = trackingDisplay == null ? new ArrayList<String>() : trackingDisplay;
    }

    /**
     * Annotating both accessors keeps the HTML out of the JSON in both directions, so it is never
     * stored in the database's json column and never read back from it.
     */
    @JsonIgnore
    public String getHtmlContent() {
        return htmlContent;
    }

    @JsonIgnore
    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }

    @JsonIgnore
    public boolean isRead() {
        return read;
    }

    @JsonIgnore
    public void setRead(boolean read) {
        this.read = read;
    }

    @JsonIgnore
    public boolean isDeleted() {
        return deleted;
    }

    @JsonIgnore
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @JsonIgnore
    public long getLastTracked() {
        return lastTracked;
    }

    @JsonIgnore
    public void setLastTracked(long lastTracked) {
        this.lastTracked = lastTracked;
    }

    /**
     * Freereader ads open their content url instead of showing downloaded HTML.
     */
    @JsonIgnore
    public boolean isFreereaderAd() {
        // A null type gives false because equalsIgnoreCase returns false for null; "FreeReader"
        // and "freereader" both match.
        return TYPE_FREEREADER.equalsIgnoreCase(type);
    }

    /**
     * An ad can only be shown with an id, a subject and content.
     */
    @JsonIgnore
    public boolean isValidNma() {
        // TextUtils.isEmpty treats null and "" alike, so a null or empty uuid, subject or
        // contentUrl makes the ad invalid; no other field is checked.
        return !TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(subject) && !TextUtils.isEmpty(contentUrl);
    }

    /**
     * The display is tracked once per ad.
     */
    public boolean shouldCallTracker() {
        // True for the default 0 and for any negative value; once markAsTracked stores a positive
        // time, it turns false.
        return lastTracked <= 0;
    }
}
