/*
 * Base class for parcelable REST file-system operations. It builds the request URL, headers and
 * JSON body, and turns the HTTP response into local content-provider changes. onResponse first
 * records the ETag and status line, then branches on the status code. Success codes go through
 * assert, Jackson parse into T, URL-to-key conversion, setResult, syncLocalDB and notifyParent;
 * failures call rollbackSync. Subclasses supply the body builder, the response JavaType, the URL
 * conversion, the DB sync, the prepare and cleanup hooks, and the parcelling of their builder.
 * performPrepareOnce and performCleanupOnce run their hooks at most once per instance, and those
 * flags survive parcelling.
 */
package com.meltarix.portal.android.lib.smartdrive.request.restfs;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.meltarix.portal.android.lib.smartdrive.business.Contract;
import com.meltarix.portal.android.lib.smartdrive.business.UserId;
import com.meltarix.portal.android.lib.smartdrive.request.SmartDriveException;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.AbstractBodyBuilder;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.PrepareOperationException;
import com.meltarix.portal.android.lib.smartdrive.utils.ContentProviderOperationWrapper;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.android.lib.util.JacksonUtils;
import com.meltarix.portal.android.lib.util.SafeObjectMapper;
import com.meltarix.portal.android.lib.util.UriHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;
import org.chalup.microorm.MicroOrm;

import timber.log.Timber;

/**
 * T is the parsed response type; getResponseType must describe the same type, because
 * parseResponse casts the Jackson result to T unchecked.
 */
public abstract class AbstractRestFSOperation<T> implements Parcelable {

    public static final String APPLICATION_JSON = "application/json";

    public static final String HEADER_CONTENT_TYPE = "Content-Type";

    public static final String HEADER_ETAG = "If-None-Match";

    protected static final int FIRST_HTTP_ERROR_CODE = 400;

    /**
     * Tag text taken from the simple class name of AbstractOptimisticOperation.
     */
    protected static final String LOGTAG = AbstractOptimisticOperation.class.getSimpleName();

    /**
     * Token in mPath that getSubstitutedPath replaces with resourceId.
     */
    public static final String PLACEHOLDER_RESID = "__RESID__"; //$NON-NLS-1$

    public enum Method {
        /**
         * NONE marks an operation that needs no HTTP call; requiresNetwork reports false only for
         * it.
         */
        GET, POST, PATCH, DELETE, NONE
    }

    public static final String HEADER_KEY_APP = "X-UI-APP"; //$NON-NLS-1$

    public static final String HEADER_KEY_APIKEY = "X-UI-API-KEY"; //$NON-NLS-1$

    private boolean mPerformedPrepare = false;

    private boolean mPerformedCleanup = false;

    private Uri mNotificationURI;

    /**
     * ETag from an earlier response; when non-empty, getHeaders sends it as If-None-Match so the
     * server can answer 304.
     */
    String mOldETag = null;

    String mPath;

    /**
     * ETag of the latest response, without quotes, or null; it is not parcelled.
     */
    String resultETag;

    Method requestMethod;

    T result;

    /**
     * Starts as empty, so getSubstitutedPath and deleteResource work before a subclass assigns a
     * key.
     */
    String resourceId = ""; //$NON-NLS-1$

    /**
     * Status of the last response; null until onResponse runs, and not parcelled.
     */
    StatusLine mRequestStatusLine = null;

    final MicroOrm mMicroORM = new MicroOrm();

    UserId internalUserId;

    public boolean requiresNetwork() {
        // A null method also counts as needing the network, because null != NONE.
        return requestMethod != Method.NONE;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // The method ordinal is written here and again after resourceId; -1 encodes null.
        // readFromParcel reads both slots in the same order, so the write and read sequences must
        // stay in lockstep.
        out.writeInt(requestMethod != null ? requestMethod.ordinal() : -1);
        out.writeString(mPath);
        out.writeString(mOldETag);
        out.writeString(resourceId);

        if (requestMethod != null) {
            out.writeInt(requestMethod.ordinal());
        } else {
            out.writeInt(-1);
        }
        // result, resultETag, the status line and the ORM are not written, so a copy rebuilt from
        // a Parcel has no response state.
        out.writeParcelable(mNotificationURI, 0);
        out.writeInt(mPerformedPrepare ? 1 : 0);
        out.writeInt(mPerformedCleanup ? 1 : 0);
        out.writeParcelable(internalUserId, flags);
        // Subclass data goes last, matching readBuilder at the end of readFromParcel.
        writeBuilder(out);
    }

    abstract protected void writeBuilder(final Parcel out);

    protected AbstractRestFSOperation(final String path, final Method requestMethod, final String oldETag, final UserId internalUserId) {
        this.mPath = path;
        this.requestMethod = requestMethod;
        this.mOldETag = oldETag;
        this.internalUserId = internalUserId;
    }

    protected AbstractRestFSOperation(final Method method, final UserId internalUserId) {
        this.requestMethod = method;
        this.internalUserId = internalUserId;
    }

    /**
     * readFromParcel runs inside this constructor, before subclass field initializers. A subclass
     * field that readBuilder sets must therefore have no initializer, or the initializer would
     * overwrite it.
     */
    protected AbstractRestFSOperation(final Parcel in) {
        readFromParcel(in);
    }

    public void readFromParcel(final Parcel in) {
        final int leadingOrdinal = in.readInt();
        // The second ordinal read below overwrites this value.
        this.requestMethod = leadingOrdinal < 0 ? null : Method.values()[leadingOrdinal];
        this.mPath = in.readString();
        this.mOldETag = in.readString();
        this.resourceId = in.readString();
        final int methodOrdinal = in.readInt();
        if (methodOrdinal < 0) {
            this.requestMethod = null;
        } else {
            this.requestMethod = Method.values()[methodOrdinal];
        }
        mNotificationURI = in.readParcelable(Uri.class.getClassLoader());
        // Flags are stored as 1 or 0, and any positive int reads back as true.
        mPerformedPrepare = in.readInt() > 0;
        mPerformedCleanup = in.readInt() > 0;
        internalUserId = in.readParcelable(UserId.class.getClassLoader());
        readBuilder(in);
    }

    protected abstract void readBuilder(final Parcel in);

    @Override
    public int describeContents() {
        return 0;
    }

    public String getResourceKey() {
        return resourceId;
    }

    protected String getSubstitutedPath() {
        // For example, mPath "__RESID__/children/copy" with resourceId "res/7" gives
        // "res/7/children/copy". An empty resourceId just removes the token, and a null mPath
        // gives "".
        return mPath != null ? mPath.replace(PLACEHOLDER_RESID, TextUtils.isEmpty(resourceId) ? "" : resourceId) : ""; //$NON-NLS-1$
    }

    /** Translate a server URL into a key made of its last two path segments */
    public String convertToResourceId(final String uriRelativeToRequestPath) {
        // The merged path must have at least two segments; otherwise the index below goes negative
        // and throws. For example, a merged path "x/res/9" splits into [x, res, 9] and yields
        // "res/9".
        final String[] absoluteSplit = UriHelper.mergeRelativePath(getSubstitutedPath(), uriRelativeToRequestPath).split("/");
        final String key = absoluteSplit[absoluteSplit.length - 2] + "/" + absoluteSplit[absoluteSplit.length - 1];
        if (key.split("/").length > 2) { //$NON-NLS-1$
            Timber.e("wrong key: " + key); //$NON-NLS-1$
        }
        return key;
    }

    public Method getRequestMethod() {
        return requestMethod;
    }

    public String getUrl(final String urlRoot) {
        return urlRoot + getSubstitutedPath();
    }

    abstract public AbstractBodyBuilder builder();

    public AbstractHttpEntity getEntity() {
        AbstractHttpEntity httpEntity = null;

        try {
            // A null body means the request is sent without an entity.
            final JsonNode body = builder().build();

            if (body != null) {
                final SafeObjectMapper objectMapper = new SafeObjectMapper();
                final String payload = objectMapper.writeValueAsString(body);

                httpEntity = new StringEntity(payload, "UTF-8"); //$NON-NLS-1$
                httpEntity.setContentType(APPLICATION_JSON);
            }
        } catch (final Exception e) {
            Timber.e(e, "Error building payload entity for request " + this);
        }

        return httpEntity;
    }

    public Map<String, String> getHeaders(final String apiKey) {
        final Map<String, String> headers = new HashMap<>();

        // Value has the form "<codename>/<incremental>.<release>", taken from
        // android.os.Build.VERSION.
        headers.put(HEADER_KEY_APP, Build.VERSION.CODENAME + "/" + Build.VERSION.INCREMENTAL + "." + Build.VERSION.RELEASE);
        headers.put(HEADER_KEY_APIKEY, apiKey);
        if (!TextUtils.isEmpty(mOldETag)) {
            headers.put(HEADER_ETAG, mOldETag);
        }
        return headers;
    }

    /**
     * @return the result or null if not yet parsed, ie. not ready
     */
    public T getResult() {
        return result;
    }

    public int countStatus(final int status, final T resultProbe) {
        // Returns 1 only if a response was recorded, resultProbe is null and the recorded code
        // equals status. For example, a 404 with a null probe and status 404 gives 1; anything
        // else gives 0.
        return getRequestStatusLine() != null && resultProbe == null && getRequestStatusLine().getStatusCode() == status ? 1 : 0;
    }

    public int getMultipartError(final T resultProbe) {
        // Operations whose responses reach onMultipartResponse must override this, because
        // assertMultipartResponseIsCorrect calls it.
        throw new UnsupportedOperationException("All Operations with multipart response have to implement it.");
    }

    protected void setResult(T result) {
        this.result = result;
    }

    protected abstract void onPrepare(Context context) throws PrepareOperationException, SmartDriveException;

    protected abstract void onCleanUp(Context context);

    public StatusLine getRequestStatusLine() {
        return mRequestStatusLine;
    }

    public void onResponse(final Context ctx, final HttpResponse response) throws LocalDataSyncFailedException, SmartDriveException {
        // Base URIs are set up before any DB sync or delete uses Contract.
        Contract.initBaseUris(ctx);
        // ETag and status are stored before the switch, so callers can read them even when the
        // handling below throws.
        storeETag(response);
        storeStatusLine(response.getStatusLine());
        switch (response.getStatusLine().getStatusCode()) {
            case HttpStatus.SC_MULTI_STATUS:
                onMultipartResponse(ctx, response);
                break;

            case HttpStatus.SC_NOT_MODIFIED:
                // 304 leaves local data as is and only fires the change notification.
                notifyParent(ctx);
                break;

            case HttpStatus.SC_NOT_FOUND:
                // 404 removes the local row for resourceId.
                deleteResource(ctx);
                break;

            // Any other code also lands here. A code that assertResponseIsCorrect rejects, such as
            // 500, becomes a SmartDriveException, which triggers rollback and is rethrown.
            default: // HttpStatus.SC_OK, HttpStatus.SC_CREATED, HttpStatus.SC_ACCEPTED
                onMonolithicResponse(ctx, response);
        }
    }

    private void onMonolithicResponse(final Context ctx, final HttpResponse response) throws SmartDriveException, LocalDataSyncFailedException {
        try {
            assertResponseIsCorrect(response);
            // May return null when parseResponse swallows an unknown property or invalid value, so
            // subclasses receive null in convertURLsToInternalKeys and syncLocalDB.
            final T responsePojo = parseResponse(response);
            convertURLsToInternalKeys(responsePojo);
            setResult(responsePojo);
            syncLocalDB(ctx, responsePojo);
            notifyParent(ctx);

        } catch (final IOException parseException) {
            Timber.e(parseException, "Error parsing response");
            rollbackSync(ctx);

        } catch (final LocalDataSyncFailedException syncFailedException) {
            Timber.w(syncFailedException, "Sync with local DB failed");
            rollbackSync(ctx);
            throw syncFailedException;

        } catch (final SmartDriveException smartDriveException) {
            Timber.w(smartDriveException, "SmartDriveException, probably http response error");
            rollbackSync(ctx);
            throw smartDriveException;
        }
    }

    private void onMultipartResponse(final Context ctx, final HttpResponse response) throws SmartDriveException, LocalDataSyncFailedException {
        try {
            assertResponseIsCorrect(response);
            final T responsePojo = parseResponse(response);
            // The result is set before the multipart check, so getResult and countStatus can see
            // it even when that check throws.
            setResult(responsePojo);
            assertMultipartResponseIsCorrect(responsePojo);
            convertURLsToInternalKeys(responsePojo);
            syncLocalDB(ctx, responsePojo);
            notifyParent(ctx);

        } catch (final IOException parseException) {
            Timber.e(parseException, "Error parsing response");
            rollbackSync(ctx);

        } catch (final LocalDataSyncFailedException syncFailedException) {
            Timber.w(syncFailedException, "Sync with local DB failed");
            rollbackSync(ctx);
            throw syncFailedException;

        } catch (final SmartDriveException smartDriveException) {
            Timber.w(smartDriveException, "SmartDriveException, probably http response error");
            rollbackSync(ctx);
            throw smartDriveException;
        }
    }

    @SuppressWarnings("unchecked")
    protected T parseResponse(final HttpResponse response) throws IOException {
        T result = null;
        InputStream in = null;
        final SafeObjectMapper objectMapper = new SafeObjectMapper();
        // Enums are matched by their toString() text instead of their constant names.
        objectMapper.enable(DeserializationFeature.READ_ENUMS_USING_TO_STRING);
        final JavaType jType = getResponseType(objectMapper.getTypeFactory());
        try {
            in = response.getEntity().getContent();
            result = (T) JacksonUtils.readValueOrNull(objectMapper, in, jType);
        } catch (final UnrecognizedPropertyException unrecPropertyException) {
            final String unknownProperty = unrecPropertyException.getPropertyName();
            Timber.w(unrecPropertyException, "Don't know how to handle <<" + unknownProperty + ">>");
        } catch (final InvalidFormatException invalidFormatException) {
            final String unknownValue = String.valueOf(invalidFormatException.getValue());
            Timber.w(invalidFormatException, "Don't know how to handle <<" + unknownValue + ">>");
        } finally {
            // The content stream is closed on every path, including when parsing fails.
            Io.closeQuietly(in);
        }
        return result;
    }

    public abstract JavaType getResponseType(TypeFactory typeFactory);

    public abstract void convertURLsToInternalKeys(T responsePojo);

    abstract public void syncLocalDB(Context ctx, T responsesPojo) throws LocalDataSyncFailedException;

    public void performPrepareOnce(Context context) throws PrepareOperationException, SmartDriveException {
        // The flag is set in finally, so a hook that throws is not retried on a later call.
        if (!mPerformedPrepare) {
            try {
                onPrepare(context);
            } finally {
                mPerformedPrepare = true;
            }
        }
    }

    public void performCleanupOnce(Context ctx) {
        if (!mPerformedCleanup) {
            try {
                // Exceptions from the hook are logged and swallowed, and the flag is set anyway,
                // so cleanup never propagates an error.
                onCleanUp(ctx);
            } catch (final Exception e) {
                Timber.e(e, "Unexpected exception during performCleanupOnce()");
            }
            mPerformedCleanup = true;
        }
    }

    /** Notifies the parent or whoever is interested that this operation mapped to the local DB */
    protected void notifyParent(Context ctx) {
        if (mNotificationURI != null) {
            // A null URI means nobody registered, and nothing is notified.
            ctx.getContentResolver().notifyChange(mNotificationURI, null);
        }
    }

    /** The URI notified once the response has been handled, including not modified replies from the server. */
    public void setNotificationOnSyncURI(Uri notificationOnSyncURI) {
        mNotificationURI = notificationOnSyncURI;
    }

    protected void storeETag(HttpResponse resp) {
        if (resp.containsHeader("ETag")) {
            // Only the first ETag header is used. All double quotes are removed, so the quoted
            // value "abc" is stored as abc.
            resultETag = resp.getFirstHeader("ETag").getValue().replaceAll("\"", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        } else {
            resultETag = null;
        }
    }

    protected void storeStatusLine(final StatusLine statusLine) {
        mRequestStatusLine = statusLine;
    }

    public String getHeaderETag() {
        return resultETag;
    }

    public void assertResponseIsCorrect(HttpResponse resp) throws SmartDriveException {
        final StatusLine status = resp.getStatusLine();
        switch (status.getStatusCode()) {
            case HttpStatus.SC_OK:
            case HttpStatus.SC_CREATED:
            case HttpStatus.SC_ACCEPTED:
            case HttpStatus.SC_MULTI_STATUS:
                // 200, 201, 202 and 207 pass; every other code is thrown with its reason phrase.
                return;

            default:
                throw new SmartDriveException(status.getStatusCode(), status.getReasonPhrase());
        }
    }

    public void assertMultipartResponseIsCorrect(final T responseProbe) throws SmartDriveException {
        // A null parse result counts as a command failure before getMultipartError is consulted.
        if (responseProbe == null) {
            throw new SmartDriveException(SmartDriveException.ErrorType.COMMAND_FAILED_EXCEPTION, "Parsed response is null");
        }
        final int multipartErrorCode = getMultipartError(responseProbe);
        // Any code other than 200 from the subclass is thrown with that code.
        if (multipartErrorCode != HttpStatus.SC_OK) {
            throw new SmartDriveException(multipartErrorCode, "Multipart error");
        }
    }

    public MicroOrm getOrm() {
        return mMicroORM;
    }

    @Deprecated
    protected boolean hasContent(final ContentResolver cr, final Uri uri) {
        boolean res;
        final Cursor c = cr.query(uri, null, null, null, null);
        if (c != null) {
            try {
                // True only when the cursor exists and has at least one row; the cursor is closed
                // either way.
                res = c.moveToFirst() && c.getCount() > 0;
            } finally {
                Io.closeQuietly(c);
            }
        } else {
            res = false;
            Timber.w("cursor is null");
        }
        return res;
    }

    protected ContentProviderResult[] execute(final ContentResolver resolver, final List<ContentProviderOperationWrapper> prvops) throws LocalDataSyncFailedException {
        ContentProviderResult[] r;
        try {
            final ArrayList<ContentProviderOperation> ops = new ArrayList<>(prvops.size());
            for (final ContentProviderOperationWrapper w : prvops) {
                ops.add(w.getOperation());
            }
            // All wrapped operations go to the provider in one batch, under
            // Contract.providerAuthority.
            r = resolver.applyBatch(Contract.providerAuthority, ops);

            int i = 0;
            for (final ContentProviderResult result : r) {
                // Results pair with wrappers by index. Unexpected results and deletions are only
                // logged and never fail the sync.
                final ContentProviderOperationWrapper possibleError = prvops.get(i);
                if (!possibleError.isExpectedResult(result)) {
                    Timber.e(i + "FAIL: " + possibleError); //$NON-NLS-1$
                }
                if (possibleError.deletedSomething(result)) {
                    Timber.d("Deleted something:" + possibleError); //$NON-NLS-1$
                }
                i++;
            }
        } catch (final Exception rethrowAsLocalDataSyncFailedException) {
            throw new LocalDataSyncFailedException(rethrowAsLocalDataSyncFailedException);
        }
        return r;
    }

    protected static void execute(final ContentResolver resolver, final ContentProviderOperationWrapper prvop) throws LocalDataSyncFailedException {
        try {
            final ArrayList<ContentProviderOperation> ops = new ArrayList<>(1);
            ops.add(prvop.getOperation());
            resolver.applyBatch(Contract.providerAuthority, ops);
        } catch (RemoteException | OperationApplicationException rethrowAsLocalDataSyncFailedException) {
            throw new LocalDataSyncFailedException(rethrowAsLocalDataSyncFailedException);
        }
    }

    /** Undo all operations for the provided request: unmark changed resources etc. */
    public void rollbackSync(final Context ctx) {
        // The base version only logs, so local changes stay as they are unless a subclass
        // overrides this.
        Timber.w("Base class rollbackSync called. Override if needed"); //$NON-NLS-1$
    }

    protected ContentProviderOperationWrapper buildDeleteOperation(String nodeToDelete) {
        // Deletes the rows under the user's base resource URI whose resourceURI column equals the
        // given key.
        return new ContentProviderOperationWrapper("DELETE " + nodeToDelete, ContentProviderOperation.newDelete(Contract.getBaseResourceUri(internalUserId)).withSelection("resourceURI = ?", new String[]{nodeToDelete}).build(), 0, Integer.MAX_VALUE);
    }

    public void deleteResource(Context ctx) {
        // With an empty key nothing is deleted. A provider failure is logged, not thrown, so the
        // 404 branch of onResponse completes.
        if (!TextUtils.isEmpty(resourceId)) {
            try {
                execute(ctx.getContentResolver(), buildDeleteOperation(resourceId));
            } catch (final LocalDataSyncFailedException oops) {
                Timber.e(oops, "Could not rollback sync");
            }
        }
    }

    @Override
    public String toString() {
        return "Request: " + getRequestMethod() + " " + getSubstitutedPath(); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
