package com.meltarix.portal.android.lib.smartdrive.business;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.ArrayList;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * base class defines uris, columns, etc. used in the sqlite db
 * usage:
 *  * import <class>
 *  * use content provider resolver to access db with these pre-defined constants
 */
public class Contract {
    public static final String LOGTAG = "[Contract]";
    public static final String ALL_TABLES = "allTables";
    /**
     * Both fields stay null until initBaseUris runs. Every getBase*Uri method goes through getURI,
     * so they all need it called first.
     */
    public static String                 providerAuthority = null;
    public static Uri baseURI = null;

    /**
     * utility class constructor
     */
    private Contract() {
    }

    /**
     * The authority is the app package name plus ".restfsprovider". For package p this gives
     * "p.restfsprovider".
     */
    public static String getAuthority(Context context) {
        return context.getPackageName() + ".restfsprovider";
    }

    public static void initBaseUris(Context context) {
        providerAuthority = getAuthority(context);
        baseURI = new Uri.Builder()
                .authority(getAuthority(context))
                .scheme(ContentResolver.SCHEME_CONTENT)
                .build();
    }

    /**
     * Throws IllegalArgumentException for a null or empty user id value. appendPath encodes the
     * id, so a "/" in it becomes "%2F" and does not add a path level.
     */
    public static Uri getURI(UserId internalUserId) {
        if (TextUtils.isEmpty(internalUserId.getValue())) {
            throw new IllegalArgumentException("internalUserId is empty");
        }
        return baseURI.buildUpon().appendPath(internalUserId.getValue()).build();
    }

    /**
     * Use as uri to select data on database.
     * Base for all queries for account data.
     *
     * @return uri
     */
    public static Uri getBaseAccountUri(UserId internalUserId) {
        return getURI(internalUserId).buildUpon().scheme(ContentResolver.SCHEME_CONTENT).appendEncodedPath(Account.PROVIDER_PATH).build();
    }

    /**
     * Use as uri to select data on database.
     * Base for all queries for alias data.
     *
     * @return uri
     */
    public static Uri getBaseAliasUri(UserId internalUserId) {
        return getURI(internalUserId).buildUpon().scheme(ContentResolver.SCHEME_CONTENT).appendEncodedPath(Aliases.PROVIDER_PATH).build();
    }

    /**
     * Use as uri to select data on database.
     * Base for all queries for limits data.
     *
     * @return uri
     */
    public static Uri getBaseLimitsUri(UserId internalUserId) {
        return getURI(internalUserId).buildUpon().scheme(ContentResolver.SCHEME_CONTENT).appendEncodedPath(Limits.PROVIDER_PATH).build();
    }

    /**
     * Use as uri to select data on database.
     * Base for all queries for quota data.
     *
     * @return uri
     */
    public static Uri getBaseQuotaUri(UserId internalUserId) {
        return getURI(internalUserId).buildUpon().scheme(ContentResolver.SCHEME_CONTENT).appendEncodedPath(Quotas.PROVIDER_PATH).build();
    }

    /**
     * Use as uri to select data on database.
     * Base for all queries for resource data.
     *
     * @return uri
     */
    public static Uri getBaseResourceUri(UserId internalUserId) {
        return getURI(internalUserId).buildUpon().appendEncodedPath(Resource.PROVIDER_PATH).build();
    }

    /**
     * Use as uri to upsert (insert or update) data into table with resource data.
     * Base for all queries to upsert data for resource data.
     *
     * @return uri
     */
    public static Uri getBaseResourceUpsertUri(UserId internalUserId) {
        return getBaseResourceUri(internalUserId).buildUpon().appendEncodedPath("upsert").build();
    }

    /**
     * Use as uri to select data on database.
     * Base for all queries for resource meta data.
     *
     * @return uri
     */
    public static Uri getBaseResourceMetaUri(UserId internalUserId) {
        return getURI(internalUserId).buildUpon().appendEncodedPath(ResourceMeta.PROVIDER_PATH).build();
    }

    /**
     * Use as uri to upsert (insert or update) data into table with resource meta data.
     * Base for all queries to upsert data for resource meta data.
     *
     * @return uri
     */
    public static Uri getBaseResourceMetaUpsertUri(UserId internalUserId) {
        return getBaseResourceMetaUri(internalUserId).buildUpon().appendEncodedPath("upsert").build();
    }

    /**
     * Use as uri to select data on database.
     * Base for all queries for resource_container data.
     *
     * @return uri
     */
    public static Uri getBaseResourceContainerUri(UserId internalUserId) {
        return getURI(internalUserId).buildUpon().appendEncodedPath(ResourceContainer.PROVIDER_PATH).build();
    }

    /**
     * Use as uri to select data on database.
     * Base for all queries for share data.
     *
     * @return uri
     */
    public static Uri getBaseShareUri(UserId internalUserId) {
        return getURI(internalUserId).buildUpon().appendEncodedPath(Share.PROVIDER_PATH).build();
    }

    /**
     * Use as uri to select data from all tables at once on database.
     *
     * @return uri
     */
    public static Uri getAllTablesUri(UserId internalUserId) {
        // The "allTables" segment stands in for a table path and addresses every table at once.
        return getURI(internalUserId).buildUpon().appendEncodedPath(ALL_TABLES).build();
    }

    /**
     * TABLENAME names the SQLite table. PROVIDER_PATH is the content URI path that reaches it.
     */
    public static final class Account {
        public static final String TABLENAME          = "userinfo_account";
        public static final  String PROVIDER_PATH     = "userinfo/account";
        public static final  String SYS_VERSION       = "systemVersion";
        public static final  String SCHEMA_VERSION    = "schemaVersion";
        public static final  String LAST_ACCESS       = "lastAccessMillis";
        public static final  String LANGUAGE          = "language";
        public static final  String OS_SERVICE_ID     = "osServiceId";

        private Account() {
        }
    }

    public enum Permission {
        readable,
        writable,
        unknown;

        /**
         * Maps names that are not defined to unknown instead of failing. Enum.valueOf throws
         * NullPointerException on null, which this catch does not handle.
         */
        @JsonCreator
        public static Permission deserialize(String value) {
            try {
                return Permission.valueOf(value);
            } catch (IllegalArgumentException e) {
                Log.w(LOGTAG, "Permission: " + value + " is not defined yet");
                return Permission.unknown;
            }
        }
    }

    public static final class Aliases {
        public static final String TABLENAME        = "userinfo_aliases";
        public static final  String PROVIDER_PATH   = "userinfo/aliases";
        public static final  String ALIAS_KEY       = "key";
        public static final  String RESOURCE_URI_KEY= "resource";

        private Aliases() {
        }

    }

    /**
     * Each constant takes (writable, selectableInActionMode, browsable), in that order.
     */
    public enum SystemFolder {
        //	writable	selectableInActionMode	browsable
        ROOT(true, false, true),
        MOUNT(false, false, false),
        TRASH(true, false, true),
        ATTACHMENT(true, true, true),
        PICTURE(true, true, true);

        /**
         * A resource key is a system folder exactly when it starts with this prefix.
         */
        public static final String  PREFIX           = "resourceAlias/";
        final               boolean mWritable;
        final               boolean mSelectable;
        final               boolean mBrowsable;

        private SystemFolder(boolean writable, boolean selectable, boolean browsable) {
            mWritable = writable;
            mSelectable = selectable;
            mBrowsable = browsable;
        }

        public boolean isWritable() {
            return mWritable;
        }

        public boolean isBrowsable() {
            return mBrowsable;
        }

        public boolean isSelectableInActionMode() {
            return mSelectable;
        }

        /**
         * For example, TRASH gives "resourceAlias/TRASH".
         */
        public String getResourceKey() {
            return PREFIX + this.name();
        }

        public static boolean isSystemFolder(String resKey) {
            return resKey.startsWith(PREFIX);
        }

        /**
         * Throws NoSuchElementException if the prefix is missing. If the text after the prefix is
         * not a constant name, Enum.valueOf throws IllegalArgumentException instead.
         */
        public static SystemFolder valueOfResourceKey(String resKey) {
            if (!resKey.startsWith(PREFIX)) {
                throw new NoSuchElementException(resKey);
            }
            // replaceFirst takes a regex, but the prefix has no regex metacharacters, so it
            // matches literally. For example, "resourceAlias/PICTURE" becomes "PICTURE".
            String name = resKey.replaceFirst(PREFIX, "");
            return Enum.valueOf(SystemFolder.class, name);
        }

        /**
         * Only the MOUNT key counts as read-only. Any other string returns true, including keys
         * that are not system folders. mWritable is not consulted here.
         */
        public static boolean isResourceWritable(String resKey) {
            return !SystemFolder.MOUNT.getResourceKey().equals(resKey);
        }

        /**
         * for a given Aliases create array of enabled SystemFolder abstractions
         *
         * @param aliases
         * @return array of enabled SystemFolder (may be empty)
         */
        public static SystemFolder[] enabledValues(Userinfo.Aliases aliases) {
            ArrayList<SystemFolder> result = new ArrayList<>();
            // Only the map values are read; the keys are ignored. Values without the prefix or
            // with an unknown folder name are logged and skipped, so the result can be empty.
            for (Map.Entry<String, String> entry : aliases.definedSysFolders.entrySet()) {
                try {
                    result.add(valueOfResourceKey(entry.getValue()));
                } catch (NoSuchElementException | IllegalArgumentException ex) {
                    Log.w(LOGTAG, "No definition found for " + entry.getValue() + " in SYSTEM_FOLDERS");
                }
            }
            return result.toArray(new SystemFolder[result.size()]);
        }
    }

    /**
     * KEY_* are database column names. JSON_KEY_* are the field names in the server payload for
     * each quota kind.
     */
    public static final class Quotas {
        public static final String TABLENAME       = "userinfo_quotas";
        public static final  String PROVIDER_PATH  = "userinfo/quotas";
        public static final  String KEY_QUOTA_TYPE = "quota";
        public static final  String KEY_CURRENT_VALUE    = "current";
        public static final  String KEY_MAX_VALUE    = "max";

        public static final  String JSON_KEY_CONTENT_SIZE =    "contentSize";
        public static final  String JSON_KEY_NUMBER_RESOURCES =    "numberResource";
        public static final  String JSON_KEY_TRAFFIC_DOWNLOAD =    "userTrafficDownload";
        public static final  String JSON_KEY_TRAFFIC_UPLOAD =    "userTrafficUpload";
        public static final  String JSON_KEY_GUEST_TRAFFIC =    "guestTraffic";

        private Quotas() {
        }
    }

    /**
     * Each getName() string is identical to its constant's name().
     */
    public enum QUOTA_TYPES {
        CONTENT_SIZE("CONTENT_SIZE"),
        NUMBER_RESOURCES("NUMBER_RESOURCES"),
        TRAFFIC_DOWNLOAD("TRAFFIC_DOWNLOAD"),
        TRAFFIC_UPLOAD("TRAFFIC_UPLOAD"),
        GUEST_TRAFFIC("GUEST_TRAFFIC");
        private final String name;

        QUOTA_TYPES(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static final class Limits {
        public static final String TABLENAME             = "userinfo_limts";
        public static final  String PROVIDER_PATH        = "userinfo/limits";
        public static final  String FILESIZE             = "fileSize";
        public static final  String PATHLENGTH           = "pathLength";
        public static final  String MAX_GUESTS_PER_REQUEST = "maxGuestsPerRequest";
        public static final  String RESOURCES_PER_CONTAINER = "resourcesPerContainer";

        private Limits() {
        }
    }

    /**
     * NAME_NORMALIZED is a separate column from NAME. SYNCED_ETAG sits beside ETAG and METAETAG.
     */
    public static final class Resource {

        public static final String TABLENAME            = "resource_info";
        public static final  String PROVIDER_PATH       = "resource";
        public static final  String RESOURCE_KEY        = "resourceURI";
        public static final  String NAME                = "name";
        public static final  String NAME_NORMALIZED     = "name_normalized";
        public static final  String RESOURCETYPE        = "resourceType";
        public static final  String ETAG                = "contentETag";
        public static final  String METAETAG            = "metaETag";
        public static final  String SIZE                = "size";
        public static final  String VERSION             = "version";
        public static final  String CREATETIME          = "creationMillis";
        public static final  String MODTIME             = "modificationMillis";
        public static final  String KEEP_OFFLINE        = "keep_offline";
        public static final  String SYNCED_ETAG         = "synced_etag";

        private Resource() {
        }

    }

    public static final class ResourceMeta {
        public static final String TABLENAME      = "resource_meta";
        public static final  String PROVIDER_PATH = "resource/meta";
        /**
         * The key column here is "resource_id". Resource uses "resourceURI" for the same key.
         */
        public static final  String RESOURCE_KEY  = "resource_id";

        public static final  String DOWNLOAD_URI  = "downloadURI";
        public static final  String UPLOAD_URI    = "uploadURI";
        public static final  String THUMBNAIL_URI = "thumbnailURI";

        private ResourceMeta() {
        }
    }

    /**
     * Each row links one parent_id to one child_id.
     */
    public static final class ResourceContainer {
        public static final String TABLENAME      = "resource_container";
        public static final  String PROVIDER_PATH = "container";
        public static final  String PARENT_ID     = "parent_id";
        public static final  String CHILD_ID      = "child_id";

        private ResourceContainer() {
        }
    }

    /**
     * The resource key and the name use different keys in the database (*_DB) and in JSON
     * (*_JSON). Conversions must map one to the other.
     */
    public static final class Share {
        public static final String TABLENAME          = "shares";
        public static final  String PROVIDER_PATH     = "shares";
        public static final  String RESOURCE_KEY_DB   = "sharedResourceURI";
        public static final  String RESOURCE_KEY_JSON = "resourceURI";
        @Deprecated
        public static final  String UNMOUNTABLE       = "unmountable";
        @Deprecated
        public static final  String PIN               = "pin";
        public static final  String PERMISSION        = "permission";
        public static final  String SHAREURI          = "shareURI";
        public static final  String GUESTURI          = "guestURI";
        public static final  String NAME_DB           = "share_name";
        public static final  String NAME_JSON         = "name";
        public static final  String DISPLAY_NAME      = "displayName";
        @Deprecated
        public static final  String GUESTMAIL         = "guestEMail";

        private Share() {
        }
    }

}
