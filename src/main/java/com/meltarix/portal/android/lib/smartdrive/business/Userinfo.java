/*
 * Holds a user's account details, system-folder aliases, size limits and quotas, as bound by
 * Jackson from a userinfo JSON object. The raw alias map is wrapped lazily in an Aliases view that
 * resolves system folders by enum name. Quotas maps a Contract quota type to its definition.
 * Limits and Account also carry column annotations for cursor mapping and define value equality
 * over all their fields.
 */
package com.meltarix.portal.android.lib.smartdrive.business;

import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.HashMap;
import java.util.Map;

import org.chalup.microorm.annotations.Column;

public class Userinfo {

    @JsonProperty("account")
    Account account;

    @JsonProperty("aliases")
    @JsonDeserialize(as = HashMap.class, contentAs = String.class, keyAs = String.class)
    Map<String, String> aliasMap;

    /**
     * Not bound to JSON; built from aliasMap on the first getAliases() call and cached.
     */
    Aliases aliases;

    @JsonProperty("limits")
    Limits limits;

    @JsonProperty("quotas")
    Quotas quotas;

    public Account getAccount() {
        return account;
    }

    public Aliases getAliases() {

        // Built once, so later calls return the same Aliases over the same map reference.
        if (null == aliases) {
            aliases = new Aliases(aliasMap);
        }
        return aliases;
    }

    public Limits getLimits() {
        return limits;
    }

    public Quotas getQuotas() {
        return quotas;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("Userinfo{");
        sb.append("account=").append(account);
        sb.append(", aliasMap=").append(aliasMap);
        // Shows null until getAliases() has been called at least once.
        sb.append(", aliases=").append(aliases);
        sb.append(", limits=").append(limits);
        sb.append(", quotas=").append(quotas);
        sb.append('}');
        return sb.toString();
    }

    public static class Quotas {

        @JsonProperty("contentSize")
        QuotaDefinition contentSize;

        @JsonProperty("guestTraffic")
        QuotaDefinition guestTraffic;

        /**
         * May be absent from the JSON, in which case it stays null.
         */
        @JsonProperty(value = "numberResource", required = false)
        QuotaDefinition numberResource;

        @JsonProperty("userTrafficDownload")
        QuotaDefinition userTrafficDownload;

        @JsonProperty("userTrafficUpload")
        QuotaDefinition userTrafficUpload;

        /**
         * Picks the field that matches the quota type. For example, TRAFFIC_UPLOAD gives
         * userTrafficUpload. A field missing from the JSON yields null.
         */
        public QuotaDefinition get(Contract.QUOTA_TYPES quotaKey) {
            QuotaDefinition qd;
            switch (quotaKey) {
                case TRAFFIC_UPLOAD:
                    qd = userTrafficUpload;
                    break;
                case TRAFFIC_DOWNLOAD:
                    qd = userTrafficDownload;
                    break;
                case GUEST_TRAFFIC:
                    qd = guestTraffic;
                    break;
                case CONTENT_SIZE:
                    qd = contentSize;
                    break;
                case NUMBER_RESOURCES:
                    qd = numberResource;
                    break;
                default:
                    // Reached for any quota type without a case above; it logs a warning and the
                    // caller gets null.
                    Log.w("QuotaDefintion", "get not implemented for " + quotaKey + " will return null");
                    qd = null;
            }
            return qd;
        }

    }

    /**
     * Per-user limits. Fields absent from the JSON keep Java's zero defaults.
     */
    public static class Limits {

        @Column("fileSize")
        @JsonProperty("fileSize")
        public long fileSize;

        @Column("pathLength")
        @JsonProperty("pathLength")
        public int pathLength;

        @Column("resourcesPerContainer")
        @JsonProperty("resourcesPerContainer")
        public int resourcesPerContainer;

        @Column("maxGuestsPerRequest")
        @JsonProperty("maxGuestsPerRequest")
        public int maxGuestsPerRequest;


        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Limits limits = (Limits) o;

            if (fileSize != limits.fileSize) {
                return false;
            }
            if (maxGuestsPerRequest != limits.maxGuestsPerRequest) {
                return false;
            }
            if (pathLength != limits.pathLength) {
                return false;
            }
            if (resourcesPerContainer != limits.resourcesPerContainer) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Folds the long into an int by XORing its high and low halves. For example, fileSize
            // 2^32 + 5 gives 1 XOR 5 = 4, before the ints are mixed in with factor 31.
            int result = (int) (fileSize ^ (fileSize >>> 32));
            result = 31 * result + pathLength;
            result = 31 * result + resourcesPerContainer;
            result = 31 * result + maxGuestsPerRequest;
            return result;
        }
    }

    public static class Aliases {

        /**
         * Keyed by SystemFolder constant name, such as "ROOT" or "TRASH", and holding resource
         * keys as values.
         */
        final Map<String, String> definedSysFolders;

        /**
         * @param knownSysFolders the fixed map representing  the
         *                        System Folders returned in the userinfo resource.
         */
        public Aliases(final Map<String, String> knownSysFolders) {
            definedSysFolders = knownSysFolders;
        }

        public String getRoot() {
            return getResourceKey(Contract.SystemFolder.ROOT);
        }

        public String getMount() {
            return getResourceKey(Contract.SystemFolder.MOUNT);
        }

        public String getTrash() {
            return getResourceKey(Contract.SystemFolder.TRASH);
        }


        public String getResourceKey(final Contract.SystemFolder sysFolder) {
            // Looks up the enum's name(). For example, SystemFolder.TRASH reads the entry "TRASH";
            // an absent entry gives null.
            return definedSysFolders.get(sysFolder.name());
        }

        public boolean isFeatureEnabled(Contract.SystemFolder sysFolder) {
            // Only the key's presence counts, so a key present with an empty value still reports
            // enabled.
            return definedSysFolders.containsKey(sysFolder.name());
        }

        /**
         * Reverse lookup from a resource key to its system folder. Folders are checked in enum
         * declaration order, and the first match wins.
         */
        public Contract.SystemFolder findSystemFolder(final String res) {

            Contract.SystemFolder found = null;
            for (Contract.SystemFolder folder : Contract.SystemFolder.values()) {
                String foundfolder = getResourceKey(folder);
                // Empty or missing keys are skipped, so a null or empty res never matches and null
                // is returned.
                if (!TextUtils.isEmpty(foundfolder) && foundfolder.equals(res)) {
                    found = folder;
                    break;
                }
            }
            return found;
        }

    }

    public static class Account {

        /**
         * Known values for systemVersion.
         */
        public static final int SYSTEM_VERSION_LEGACY = 0;
        public static final int SYSTEM_VERSION_LEGAY_WITH_SEARCH_CACHE = 1;

        @JsonProperty("language")
        @Column("language")
        public String language = null;

        @JsonProperty("lastAccessMillis")
        @Column("lastAccessMillis")
        public long lastAccessMillis = -1;

        @JsonProperty("systemVersion")
        @Column("systemVersion")
        public int systemVersion = -1;

        @JsonProperty("schemaVersion")
        @Column("schemaVersion")
        public int schemaVersion = -1;

        /**
         * Package-private with no getter, yet still compared in equals and hashed in hashCode.
         */
        @JsonProperty("osServiceId")
        @Column("osServiceId")
        String osServiceId;

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Account account = (Account) o;

            if (lastAccessMillis != account.lastAccessMillis) {
                return false;
            }
            if (schemaVersion != account.schemaVersion) {
                return false;
            }
            if (systemVersion != account.systemVersion) {
                return false;
            }
            // Null-safe comparison: two null languages are equal, while null and non-null differ.
            if (language != null ? !language.equals(account.language) : account.language != null) {
                return false;
            }
            if (osServiceId != null ? !osServiceId.equals(account.osServiceId) : account.osServiceId != null) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result = language != null ? language.hashCode() : 0;
            // Folds the long into an int with the same high/low XOR as Limits.hashCode.
            result = 31 * result + (int) (lastAccessMillis ^ (lastAccessMillis >>> 32));
            result = 31 * result + systemVersion;
            result = 31 * result + schemaVersion;
            result = 31 * result + (osServiceId != null ? osServiceId.hashCode() : 0);
            return result;
        }
    }
}
