/*
 * Holds one announcement with its validity window, its localized content entries and an optional
 * targeting filter, and decides whether it should be shown. matchesFilter ties the parts together:
 * it parses validUntil, runs the private check methods against the filter and looks up a Content
 * entry for the language. Each check method returns true when the device or account falls outside
 * a criterion, so a true result from checkFilter excludes the announcement. Content, Filter and
 * Filter.Version are plain holders; Version carries a from/to pair reused for three different
 * ranges.
 */
package com.meltarix.portal.network.responses;

import android.text.TextUtils;

import com.meltarix.portal.android.lib.ads.ApplicationHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class PCLResponse {
    private String id;
    private String type;
    private String validFrom;
    private String validUntil;
    private String action;
    private List<Content> content;
    private Filter filter;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }

    public String getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(String validUntil) {
        this.validUntil = validUntil;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public List<Content> getContent() {
        return content;
    }

    public void setContent(List<Content> content) {
        this.content = content;
    }

    public Filter getFilter() {
        return filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    /**
     * Returns true only when three conditions hold: validUntil, truncated to seconds, is not
     * before currentTimeStamp, so currentTimeStamp must also be in seconds; there is no filter or
     * it excludes nothing; and getContent finds an entry for the language. A ParseException from
     * the date gives false, but a NumberFormatException from the range checks is not caught here
     * and reaches the caller.
     */
    public boolean matchesFilter(String appVersion, int osVersion, List<String> hashedAccountIdsToCheck, String language, String deviceClass, long currentTimeStamp) {
        boolean matches = false;
        try {
            long validUntil = getValidUntilAsTimeStamp();
            if (validUntil >= currentTimeStamp &&
                    (filter == null
                            || !checkFilter(appVersion, osVersion, hashedAccountIdsToCheck, deviceClass)) &&
                    getContent(language) != null) {
                matches = true;
            }
        } catch (ParseException e) {
            // the date can not be recognized as valid,
            // so the announcement should not be shown
            Timber.i(e, "Timestamp could not be parsed");
        }
        return matches;
    }

    /**
     * Returns true to exclude; because || short-circuits, the user-specific checks run only when
     * no device-wide criterion has already excluded.
     */
    private boolean checkFilter(String appVersion, int osVersion, List<String> hashedAccountIdsToCheck, String deviceClass) {
        return checkNonUserAttributes(appVersion, osVersion, deviceClass) || checkUserSpecificAttributes(hashedAccountIdsToCheck);
    }

    /**
     * Since && binds tighter than ||, each criterion applies only when its filter field is set: a
     * set deviceClass excludes on any case-insensitive mismatch, and a set OS or app range
     * excludes when the value lies outside it.
     */
    private boolean checkNonUserAttributes(String appVersion, int osVersion, String deviceClass) {
        return filter.deviceClass != null && !deviceClass.equalsIgnoreCase(filter.deviceClass)
                || filter.osVersion != null && checkOSVersion(osVersion)
                || filter.appVersion != null && checkAppVersion(appVersion);
    }

    private boolean checkUserSpecificAttributes(List<String> hashedAccountIdsToCheck) {
        // A target group range, or a non-empty hashedAccountIds list, excludes only when none of
        // the given accounts qualifies; an empty hashedAccountIds list is ignored just like a null
        // one.
        return filter.targetGroup != null && checkTargetGroup(hashedAccountIdsToCheck) || (
                filter.hashedAccountIds != null
                        && filter.hashedAccountIds.size() > 0 && checkHashedAccountIds(hashedAccountIdsToCheck));
    }

    private boolean checkOSVersion(int osVersion) {
        // Both bounds are decimal strings and inclusive: with from "21" and to "28", 29 gives 28 <
        // 29 and is excluded, while 21 and 28 are kept.
        return Integer.valueOf(filter.osVersion.from) > osVersion
                || Integer.valueOf(filter.osVersion.to) < osVersion;
    }

    /**
     * Excludes unless some given id, after trimming, appears in the filter list; an empty list of
     * ids to check therefore returns true.
     */
    private boolean checkHashedAccountIds(List<String> hashedAccountIdsToCheck) {
        boolean doesNotMatchFilter = true;
        for (String hashedAccountId: hashedAccountIdsToCheck) {
            if (filter.hashedAccountIds.contains(hashedAccountId.trim())) {
                doesNotMatchFilter = false;
                break;
            }
        }
        return doesNotMatchFilter;
    }

    private boolean checkTargetGroup(List<String> hashedAccountIdsToCheck) {
        // Both bounds are parsed as hex, and the character length of from decides how many
        // trailing characters of each id are compared.
        int targetGroupFrom = Integer.parseInt(filter.targetGroup.from, 16);
        int targetGroupTo = Integer.parseInt(filter.targetGroup.to, 16);
        boolean doesNotMatchFilter = true;
        for (String hashedAccountId: hashedAccountIdsToCheck) {
            // Each id must be at least that long. Example: with from "00" and to "7f", an id
            // ending in "a3" gives 163 > 127 and does not qualify, while one ending in "3c" gives
            // 60 and ends the loop with false.
            String lastDigitsOfHashedAccountId = hashedAccountId.substring(hashedAccountId.length() - filter.targetGroup.from.length(), hashedAccountId.length());
            int accountNumber = Integer.parseInt(lastDigitsOfHashedAccountId, 16);
            if (targetGroupFrom <= accountNumber &&
                    targetGroupTo >= accountNumber) {
                doesNotMatchFilter = false;
                break;
            }
        }
        return doesNotMatchFilter;
    }

    private boolean checkAppVersion(String appVersion) {
        ApplicationHelper helper = new ApplicationHelper();
        int versionFrom = helper.computeVersionCode(filter.appVersion.from);
        int versionTo = helper.computeVersionCode(filter.appVersion.to);
        int appVersionCode = helper.computeVersionCode(appVersion);
        // A negative code from computeVersionCode, whether for either bound or for the app, counts
        // as excluded; otherwise the app code must lie in the inclusive range.
        return versionFrom < 0 || versionTo < 0 || appVersionCode < 0 || versionFrom > appVersionCode || versionTo < appVersionCode;
    }

    /**
     * Picks the first entry whose language equals the argument ignoring case; failing that, the
     * first entry with a null language; otherwise null. Example: entries [null, "de", "en"] with
     * "EN" give the "en" entry, and with "fr" the null-language one. content must be non-null, and
     * a null argument can only get the fallback entry.
     */
    public Content getContent(String language) {
        Content contentToReturn = null;
        Iterator<Content> iterator = this.content.iterator();
        Content content;
        while (iterator.hasNext()) {
          content = iterator.next();
          if (content.getLanguage() == null && contentToReturn == null ) {
              contentToReturn = content;
          } else if (content.getLanguage() != null && content.getLanguage().equalsIgnoreCase(language)) {
              contentToReturn = content;
              break;
          }
        }
        return contentToReturn;
    }

    public long getValidFromAsTimeStamp() throws ParseException {
        // Integer division drops the milliseconds, giving whole seconds since the epoch.
        return this.parseTimeStamp(this.validFrom) / 1000;
    }

    public long getValidUntilAsTimeStamp() throws ParseException {
        return this.parseTimeStamp(this.validUntil) / 1000;
    }

    private long parseTimeStamp(String timeStamp) throws ParseException {
        // Expects a milliseconds field and a numeric zone offset such as +0100; creating a new
        // formatter on each call means no SimpleDateFormat, which is not thread-safe, is shared.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        Date parsedDate = format.parse(timeStamp);
        return parsedDate.getTime();
    }

    public static class Content {
        String language;
        String headline;
        String text;
        String imageUrl;
        String actionText;

        public String getLanguage() {
            return language;
        }

        public void setLanguage(String language) {
            this.language = language;
        }

        public String getHeadline() {
            return headline;
        }

        public void setHeadline(String headline) {
            this.headline = headline;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getActionText() {
            return actionText;
        }

        public void setActionText(String actionText) {
            this.actionText = actionText;
        }

        /**
         * TextUtils.isEmpty treats null and "" alike; headline and text are always required,
         * actionText only when isActionTextMandatory is true.
         */
        public boolean isValid(boolean isActionTextMandatory) {
            return !TextUtils.isEmpty(this.headline)
                    && !TextUtils.isEmpty(this.text)
                    && (!isActionTextMandatory || !TextUtils.isEmpty(this.actionText));
        }
    }

    /**
     * Each field is optional: a null field, or an empty hashedAccountIds list, skips that
     * criterion in the outer class's checks.
     */
    public static class Filter {
        private Version appVersion;
        private Version osVersion;
        private Version targetGroup;
        private String deviceClass;
        private List<String> hashedAccountIds;

        public Version getAppVersion() {
            return appVersion;
        }

        public void setAppVersion(Version appVersion) {
            this.appVersion = appVersion;
        }

        public Version getOsVersion() {
            return osVersion;
        }

        public void setOsVersion(Version osVersion) {
            this.osVersion = osVersion;
        }

        public Version getTargetGroup() {
            return targetGroup;
        }

        public void setTargetGroup(Version targetGroup) {
            this.targetGroup = targetGroup;
        }

        public String getDeviceClass() {
            return deviceClass;
        }

        public void setDeviceClass(String deviceClass) {
            this.deviceClass = deviceClass;
        }

        public List<String> getHashedAccountIds() {
            return hashedAccountIds;
        }

        public void setHashedAccountIds(List<String> hashedAccountIds) {
            this.hashedAccountIds = hashedAccountIds;
        }

        /**
         * The bound pair is read as decimal for osVersion, as hex for targetGroup and through
         * computeVersionCode for appVersion; both ends are inclusive.
         */
        public static class Version {
            String from;
            String to;

            public String getFrom() {
                return from;
            }

            public void setFrom(String from) {
                this.from = from;
            }

            public String getTo() {
                return to;
            }

            public void setTo(String to) {
                this.to = to;
            }
        }
    }
}
