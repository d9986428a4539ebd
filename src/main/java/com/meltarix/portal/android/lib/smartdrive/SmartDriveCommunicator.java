/*
 * Sends RestFS operations and file transfers to the remote storage service and keeps the local
 * content-provider database in step with the results. `performOperation` runs each operation in
 * the same order: prepare it, build an Apache HTTP request through `mRequestFactory` plus the
 * operation's headers and entity, send it through the shared `LoginLogic`, pass the response back
 * to the operation, then clean up. Downloads stream an Apache GET to disk with ETag-based caching
 * and cancellation. Uploads stream a file through OkHttp with progress reports. The `LoginLogic`
 * and the alias tables are static, so every instance shares them, and the URI getters fail until
 * `getPacs()` yields a context, which `ensurePACSync` obtains by logging in.
 */
package com.meltarix.portal.android.lib.smartdrive;

import android.content.Context;
import android.net.Uri;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.meltarix.portal.android.android.lib.R;
import com.meltarix.portal.android.lib.login.LoginLogic;
import com.meltarix.portal.android.lib.login.RequestCreator;
import com.meltarix.portal.android.lib.rest.PersonalAgentContext;
import com.meltarix.portal.android.lib.smartdrive.business.Contract;
import com.meltarix.portal.android.lib.smartdrive.business.UserId;
import com.meltarix.portal.android.lib.smartdrive.business.Userinfo;
import com.meltarix.portal.android.lib.smartdrive.request.SmartDriveException;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.AbstractLocalOperation;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.AbstractOptimisticOperation;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.AbstractRestFSOperation;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.CreateUserOperation;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.ListOperation;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.LocalDataSyncFailedException;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.UserinfoOperation;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.PrepareOperationException;
import com.meltarix.portal.android.lib.smartdrive.request.util.HttpPatch;
import com.meltarix.portal.android.lib.smartdrive.request.util.UploadResource;
import com.meltarix.portal.android.lib.smartdrive.utils.SmartDriveNotifications;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.android.lib.util.LoadSaveManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import okio.BufferedSink;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.AbstractHttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Executes all requests to webDAV server of SmartDrive.
 * <p/>
 * All URLs used here are being built with URL-Controllers at {@link com.meltarix.portal.android.lib.smartdrive.request.restfs}.
 * <p/>
 * Also performs login/session controlling logic
 */
public class SmartDriveCommunicator {

    private static final String LOGTAG = SmartDriveCommunicator.class.getSimpleName();

    /**
     * Header name the upload request uses to carry the Base64 MD5 of the file being sent.
     */
    public static final String HEADER_CONTENT_MD5 = "Content-MD5";
    public static final String EXTRA_SHARE_LINK = "extra_share_link";
    /**
     * Contains the LoginLogic to perform the login at the admmaster Service
     */
    protected static LoginLogic loginLogic;
    /**
     * The first constructor stores the application context; the second stores the context exactly
     * as it is passed in.
     */
    private final Context mContext;
    /**
     * Final, so it is fixed at construction; `BasicRequestFactory` resolves each URL against
     * `getRestFSBaseURI()` at the moment a request is created.
     */
    protected final IHttpRequestFactory mRequestFactory = new BasicRequestFactory();
    private final UserId mInternalUserId;
    /**
     * Only the first constructor sets this, to the current time; the second constructor leaves it
     * at 0.
     */
    protected long lastLoginTime = 0;

    /**
     * Overwritten with each result that `downloadUserInfosAndSystemFolders` fetches, including a
     * null result; it stays unchanged if the first request throws.
     */
    private Userinfo mLastUserinfo;
    private final static Map<String, String> HEADER_FORMENCODED = new HashMap<String, String>();

    static {
        HEADER_FORMENCODED.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
    }

    /**
     * Assigns the static `loginLogic` before it validates the user id, so a call rejected for an
     * empty id has still replaced the login logic that every instance uses.
     */
    public SmartDriveCommunicator(final Context context,
                                  final LoginLogic loginLogic,
                                  final String internalUserId
    ) {

        SmartDriveCommunicator.loginLogic = loginLogic;
        lastLoginTime = System.currentTimeMillis();

        mContext = context.getApplicationContext();
        if (TextUtils.isEmpty(internalUserId)) {
            throw new IllegalArgumentException("Empty uuid not allowed");
        }
        mInternalUserId = new UserId(internalUserId);

        // Starts cleanup in the background with the caller's context, not the application context
        // stored above.
        cleanDatabaseFromTmpResourcesAsync(context);
    }

    /**
     * Builds a fresh `LoginLogic` from the URI, the API and the external token, and replaces the
     * shared static one. Unlike the other constructor, this one neither validates the user id nor
     * sets `lastLoginTime`.
     */
    public SmartDriveCommunicator(final Context context,
                                  final String loginURI,
                                  final String loginApi,
                                  final UserId internalUserId,
                                  final String loginTokenExternal) {

        SmartDriveCommunicator.loginLogic = new LoginLogic(context, loginURI, loginApi, loginTokenExternal);
        mInternalUserId = internalUserId;
        mContext = context;

        cleanDatabaseFromTmpResourcesAsync(context);
    }

    /**
     * Runs the delete on a new thread so that constructors return before the content-resolver
     * query finishes; each construction starts its own thread.
     */
    protected void cleanDatabaseFromTmpResourcesAsync(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                cleanDatabaseFromTmpResources(context);
            }
        }).start();
    }

    /**
     * Deletes the rows under this user's base resource URI whose `resourceURI` begins with
     * `resourceTemp`, and returns the row count the resolver reports. For example,
     * `resourceTemp42` matches, but `resource/Temp42` does not.
     */
    protected int cleanDatabaseFromTmpResources(final Context context) {
        final Uri baseUri = Contract.getBaseResourceUri(mInternalUserId);

        // The pattern is written inline in the selection, so the selection-args array is empty.
        return context.getContentResolver().delete(baseUri, "resourceURI LIKE 'resourceTemp%'", new String[]{});
    }

    /**
     * @return internal UserId used by SmartDrive
     */
    public UserId getInternalUserId() {
        return mInternalUserId;
    }

    /**
     * @return URL to perform 'combined' GET availablie at Admmaster
     */
    public synchronized String getSmartDriveCoreDownloadURI() throws SmartDriveException {
        // Fails with COMMAND_FAILED_EXCEPTION both when no context is loaded and when the loaded
        // context lacks this URI; the message is the same in both cases. Each check calls
        // `getPacs()` again on the shared login logic.
        if (getPacs() == null || getPacs().getSmartDriveCoreDownloadURI() == null) {
            throw new SmartDriveException(
                    SmartDriveException.ErrorType.COMMAND_FAILED_EXCEPTION,
                    "no pacs available");
        }
        return getPacs().getSmartDriveCoreDownloadURI();
    }

    /**
     * @return URL to perform 'combined' POST as provided  by admmaster
     */
    public synchronized String getSmartDriveCoreUploadURI() throws SmartDriveException {
        if (getPacs() == null || getPacs().getSmartDriveCoreUploadURI() == null) {
            throw new SmartDriveException(
                    SmartDriveException.ErrorType.COMMAND_FAILED_EXCEPTION,
                    "no pacs available");
        }
        return getPacs().getSmartDriveCoreUploadURI();
    }

    /**
     * @return RestFS base-URI to perform webDAV Requests against
     */
    public synchronized String getRestFSBaseURI() throws SmartDriveException {
        // `BasicRequestFactory` calls this for every HTTP operation, so any operation fails here
        // until a context has been loaded.
        if (getPacs() == null || getPacs().getRestFSServiceURI() == null) {
            throw new SmartDriveException(
                    SmartDriveException.ErrorType.COMMAND_FAILED_EXCEPTION,
                    "no pacs available");
        }
        return getPacs().getRestFSServiceURI();
    }

    /**
     * @return base externally designated URI to perform webDAV Requests against
     */
    public synchronized String getCloudExternalURI() throws SmartDriveException {
        if (getPacs() == null || getPacs().getCloudExternalURI() == null) {
            throw new SmartDriveException(
                    SmartDriveException.ErrorType.COMMAND_FAILED_EXCEPTION,
                    "no pacs available");
        }
        return getPacs().getCloudExternalURI();
    }


    /**
     * Downloads the User informations and System-folder-informations and writes it into Database.
     * <p/>
     * Will sync result of UserINfo and System-Folders into Database
     *
     * @return Retrieved Userinfo
     */
    public Userinfo downloadUserInfosAndSystemFolders() {
        // The ETag stays null until one has been stored by a previous successful fetch.
        final LoadSaveManager prefsManager = new LoadSaveManager(mContext);
        String currentEtag = null;
        if (prefsManager.containsKey(LoadSaveManager.USERINFO_ETAG)) {
            currentEtag = prefsManager.readString(LoadSaveManager.USERINFO_ETAG);
        }

        UserinfoOperation request = new UserinfoOperation(currentEtag, mInternalUserId);
        return downloadUserInfosAndSystemFolders(request);
    }

    /**
     * Fetches user info and, if there is no result and the status is 404, creates the user. It
     * then publishes the aliases, stores the ETag and lists the root folder. Exceptions are logged
     * rather than rethrown, so the caller may get a value set by an earlier call, or null.
     */
    protected Userinfo downloadUserInfosAndSystemFolders(UserinfoOperation request) {
        try {
            final LoadSaveManager prefsManager = new LoadSaveManager(mContext);


            performOperation(request);
            mLastUserinfo = request.getResult();

            // in case of a 404 the user isn't initialised yet and we will do so.
            if (null == mLastUserinfo && request.getRequestStatusLine().getStatusCode() == 404) {
                Log.w(LOGTAG, "User seems not to be initialized yet. Will request initialization now");
                // Reassigning `request` means the ETag stored below comes from the create
                // response. The device's configured locale is sent along.
                request = new CreateUserOperation(mContext.getResources().getConfiguration().locale, getInternalUserId());
                performOperation(request);
                mLastUserinfo = request.getResult();
            }

            // if no userinfo folder, something very wrong is going on here. we can not do anything useful
            if (mLastUserinfo == null) {
                Log.e(LOGTAG, "Could not acquire userinfo");
                return null;
            }

            // This is a static field, so the aliases of the latest fetched user become what
            // `getAliases()` returns for all instances.
            sAliases = mLastUserinfo.getAliases();

            // The ETag is written only after a non-null result, so a failed fetch keeps the
            // previous value.
            prefsManager.writeSetting(LoadSaveManager.USERINFO_ETAG, request.getHeaderETag());

            //Retrieve Root-Listing and subFolders Listings
            ListOperation listRequest = new ListOperation(mLastUserinfo.getAliases().getResourceKey(Contract.SystemFolder.ROOT), true, true, true, getInternalUserId());

            // If the listing fails, the user info and ETag set above are kept and still returned.
            performOperation(listRequest);
        } catch (SmartDriveException e) {
            Log.e(LOGTAG, "Error downloading Userinfo", e);
        }
        return mLastUserinfo;
    }

    /**
     * Performs the given request. Will put this resources into Local Storage.
     * <p/>
     * The request must be an optimistic local operation, it will be performed locally and then sync the response over it to create consistent state.
     *
     * @param request Request to perform
     * @throws SmartDriveException in case of connection/io issues
     */
    public void performOptimisticOperationRequest(AbstractOptimisticOperation request) throws SmartDriveException {
        // The local database is updated optimistically before the server is contacted. Cleanup
        // runs in `finally` even when preparation fails. `performOperation` then calls the prepare
        // and cleanup hooks again on the same object.
        try {
            try {
                request.performPrepareOnce(mContext);
                request.optimisticSyncLocalDB(mContext);

            } catch (LocalDataSyncFailedException e) {
                // Both checked exceptions are wrapped; a SmartDriveException raised by
                // `performOperation` passes through unchanged.
                throw new SmartDriveException("Optimistic sync failed", e);
            } catch (PrepareOperationException e) {
                throw new SmartDriveException("Preparation error", e);
            }

            performOperation(request);

        } finally {
            request.performCleanupOnce(mContext);
        }
    }

    /**
     * Performs given HTTP(s) request. If the result is considered to
     * contain a resource, this is parsed into database.
     * <p/>
     * This runs within the Thread from where this request was called.
     *
     * @param operation Request do perform
     * @throws SmartDriveException if something failed, should be treated as only-try behaviour (retry-able)
     */
    public void performOperation(final AbstractRestFSOperation operation) throws SmartDriveException {
        // Operations whose method is NONE never touch the network; every other operation goes
        // through `LoginLogic.doRequest`. The operation judges the HTTP status itself in
        // `onResponse`, because `assertResponseCorrect` is not called here.
        try {
            operation.performPrepareOnce(mContext);

            // An operation with method NONE must be an `AbstractLocalOperation`; otherwise the
            // cast below throws ClassCastException.
            if (operation.getRequestMethod() != AbstractRestFSOperation.Method.NONE) {

                // The request is built inside a callback, so `LoginLogic.doRequest` decides when
                // it is created.
                final RequestCreator creator = new RequestCreator() {
                    @Override
                    public HttpRequestBase createRequest() throws SmartDriveException {
                        final HttpRequestBase request = mRequestFactory.createRequest(operation);
                        // The API key comes from string resources and is passed to the operation,
                        // which returns the headers to set.
                        final String apiKey = mContext.getResources().getString(R.string.restfs_api_key);
                        Map<String, String> headers = operation.getHeaders(apiKey);
                        for (final String key : headers.keySet()) {
                            // A NullPointerException from `setHeader`, for example a null value,
                            // is logged, and the remaining headers are still applied.
                            try {
                                request.setHeader(key, headers.get(key));
                            } catch (NullPointerException e) {
                                Log.w(LOGTAG, "NPE", e);
                            }
                        }
                        // Only entity-enclosing requests (POST and PATCH from this factory)
                        // receive a body. Because `setHeader` replaces earlier values,
                        // `application/json` overrides any Content-Type taken from `getHeaders`.
                        if (request instanceof HttpEntityEnclosingRequest) {
                            final AbstractHttpEntity entity = operation.getEntity();
                            if (entity != null) {
                                ((HttpEntityEnclosingRequest) request).setEntity(entity);
                                request.setHeader("Content-Type", "application/json");
                            }
                        } else if (!(request instanceof HttpGet) && operation.getEntity() != null) {
                            Log.w(LOGTAG, "Can not set Entity to" + request + " op:" + operation);
                        }
                        return request;
                    }
                };

                try {

                    final HttpResponse response = getLoginLogic().doRequest(creator);

                    // A LocalDataSyncFailedException from the request or from `onResponse` is only
                    // logged, so the caller sees the operation as successful.
                    operation.onResponse(mContext, response);
                } catch (LocalDataSyncFailedException e) {
                    Log.e(LOGTAG, "Error performing operation. Problem with local DB sync" + operation, e);
                }
            } else {
                final AbstractLocalOperation localOp = (AbstractLocalOperation) operation;
                localOp.performLocalOperation(mContext);
            }

        } catch (PrepareOperationException e) {
            throw new SmartDriveException("Preparation error", e);
        } finally {
            // Cleanup runs for local and remote operations alike, and also after any exception.
            operation.performCleanupOnce(mContext);
        }
    }

    /**
     * Analyses one HTTP response with MultiStatus response.
     *
     * @return true if every inner-status was OK
     * @throws SmartDriveException contains more relevant information for Problems
     */
    private boolean handleMultiStatus(HttpResponse resp) throws SmartDriveException {
        // Joins every line of the body without separators and parses the result as a JSON array of
        // objects, each with an int `response` and a string `status`. Any read or parse error
        // becomes JSON_EXCEPTION. The first entry whose code is neither 200 nor 201 throws; later
        // entries are not checked. An empty array returns true. Example:
        // `[{"response":201,...},{"response":409,"status":"conflict"}]` throws with 409 and
        // "conflict".
        final StringBuilder content = new StringBuilder();
        final JSONArray jsonArray;
        try {
            final BufferedReader rd = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));
            String line;
            while (null != (line = rd.readLine())) {
                content.append(line);
            }
            jsonArray = new JSONArray(content.toString());
        } catch (Exception e) {
            Log.e(LOGTAG, "Error parsing response ", e);
            // can not be assume successful unpack -> leads to bad state
            throw new SmartDriveException(SmartDriveException.ErrorType.JSON_EXCEPTION, e);
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            final int httpResponse;
            final String status;
            try {
                final JSONObject obj = (JSONObject) jsonArray.get(i);
                httpResponse = obj.getInt("response");
                status = obj.getString("status");
            } catch (Exception e) {
                Log.e(LOGTAG, "Error parsing response ", e);
                // can not be assume successful unpack -> leads to bad state
                throw new SmartDriveException(SmartDriveException.ErrorType.JSON_EXCEPTION, e);
            }

            if (httpResponse != HttpStatus.SC_OK && httpResponse != HttpStatus.SC_CREATED) {
                throw new SmartDriveException(httpResponse, status);
            }
        }
        return true;
    }

    /**
     * Controls the given response. Will throw a defined  exception in case of failure.
     *
     * @param resp Response to assert
     * @return true if everything was performed correctly
     * @throws SmartDriveException
     */
    private boolean assertResponseCorrect(HttpResponse resp) throws SmartDriveException {
        // Codes 200, 201 and 202 pass, 207 is checked entry by entry, and any other code throws
        // with that code and its reason phrase. The method never returns false.
        boolean everythingOK;
        final StatusLine status = resp.getStatusLine();
        if (status.getStatusCode() != HttpStatus.SC_OK
                && status.getStatusCode() != HttpStatus.SC_CREATED
                && status.getStatusCode() != HttpStatus.SC_ACCEPTED) {

            if (status.getStatusCode() == HttpStatus.SC_MULTI_STATUS) {
                everythingOK = handleMultiStatus(resp);
            } else {
                throw new SmartDriveException(status.getStatusCode(), status.getReasonPhrase());
            }
        } else {
            everythingOK = true;
        }
        return everythingOK;
    }

    /**
     * Controls the given response. Will throw a defined  exception in case of failure.
     *
     * @param response Response to assert
     * @return true if everything was performed correctly
     * @throws SmartDriveException
     */
    private boolean assertResponseCorrect(Response response) throws SmartDriveException {
        // The OkHttp counterpart has no multi-status branch, so a 207 throws like any other code
        // outside 200, 201 and 202.
        boolean everythingOK;
        if (response.code() != HttpStatus.SC_OK
                && response.code() != HttpStatus.SC_CREATED
                && response.code() != HttpStatus.SC_ACCEPTED) {
            throw new SmartDriveException(response.code(), response.message());
        } else {
            everythingOK = true;
        }
        return everythingOK;
    }


    public LoginLogic getLoginLogic() {
        return loginLogic;
    }

    public Userinfo getLastUserinfo() {
        return mLastUserinfo;
    }

    /**
     * Downloads file from remote storage.
     *
     * @param resourceId       Key of that resource
     * @param remoteUrl        Remote URL to fetch new resource-state from
     * @param eTag             Hash which describes the version to download.
     * @param downloadFileSize Size of the requested file. If it equals to file-size currently at localFolder, it will not be downloaded
     * @param localDestination File on disk which will be overwritten with new content
     * @return New resource-hash, which should be new e-tag
     */
    public String download(final String resourceId,
                           final String remoteUrl,
                           final String resourceName,
                           final String eTag,
                           final long downloadFileSize,
                           final File localDestination,
                           final ResultReceiver resultReceiver) throws SmartDriveException {
        // The local file is reused only through If-None-Match, and only when it exists with
        // exactly the expected size. The method returns the stripped new ETag, the passed `eTag`
        // on a 304, or null after a cancel or abort.
        String newETag = null;
        HttpResponse response = null;
        if (localDestination == null) {
            throw new IllegalArgumentException("localFile is null");
        }
        try {
            final HttpGet request = new HttpGet(remoteUrl);
            if (localDestination.exists() && localDestination.length() == downloadFileSize) {
                request.setHeader("If-None-Match", eTag);
            }
            // A null response is treated as DATA_INCONSISTENT.
            response = loginLogic.doRequestGetStateless(request);

            if (response == null) {
                throw new SmartDriveException(SmartDriveException.ErrorType.DATA_INCONSISTENT);
            }

            final Header etagHeader = response.getFirstHeader("ETag");
            if (etagHeader != null) {
                newETag = etagHeader.getValue();
                if (newETag != null) {
                    // Quotes are stripped, so a header value of `"abc"` becomes `abc`.
                    newETag = newETag.replaceAll("\"", "");
                }
            }

            // Cache hit only
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
                SmartDriveNotifications.notifyDownloadCacheHit(resultReceiver);
                return eTag;
            }

            // A 207 here would be parsed as a multi-status body, which reads the entity content
            // before anything is written to disk.
            assertResponseCorrect(response);
            final HttpEntity entity = response.getEntity();
            InputStream content = null;
            OutputStream fos = null;

            SmartDriveNotifications.notifyDownloadStart(downloadFileSize, resourceName, resultReceiver);

            try {
                // The old file is deleted and the parent directory is ensured again before the
                // file is rewritten from byte zero.
                createDirectoryIfNeeded(localDestination);
                localDestination.delete();
                if (!localDestination.exists()) {
                    localDestination.getParentFile().mkdirs();
                }

                fos = new FileOutputStream(localDestination, false);
                content = entity.getContent();

                int nByte;
                final byte[] buf = new byte[1024];
                long totalDownloaded = 0;
                int lastProgress = 0;
                // Checks the volatile cancel target before each 1024-byte read. Because
                // `File.equals` compares paths, `cancelDownload` must receive a File with the same
                // path as `localDestination`.
                while (!localDestination.equals(cancelDownload)) {
                    nByte = content.read(buf);

                    //Publish Progress
                    final int currentProgress = (int) ((totalDownloaded / (float) downloadFileSize) * 100);
                    if (currentProgress > lastProgress) {
                        lastProgress = currentProgress;
                        SmartDriveNotifications.notifyDownloadProgress(lastProgress, resourceName, resourceId, downloadFileSize, resultReceiver);
                    }
                    totalDownloaded += nByte;

                    if (nByte == -1) {
                        break;
                    }
                    fos.write(buf, 0, nByte);
                }

                // On cancel, the request is aborted, the partial file is removed, and the target
                // is reset to null so that the next download of the same file is not cancelled at
                // once.
                if (localDestination.equals(cancelDownload)) {
                    //Abort requested abort by user. Remove file from disk too.
                    request.abort();
                    localDestination.delete();
                    SmartDriveNotifications.notifyDownloadCancelled(resourceName, resultReceiver);
                    Log.v(LOGTAG, "Download aborted");
                    cancelDownload = null;
                    return null;
                }
            } catch (Exception e) {
                // An exception after an abort ends the download quietly with null; any other
                // exception deletes the partial file and throws HTTP_CONNECTION_ERROR.
                if (request.isAborted()) {
                    return null;
                }
                //Remove broken download
                if (localDestination.exists()) {
                    localDestination.delete();
                }
                Log.w(LOGTAG, "Error downloading " + resourceName, e);
                throw new SmartDriveException(SmartDriveException.ErrorType.HTTP_CONNECTION_ERROR, e);
            } finally {
                // Streams are closed in this order: output file, input content, then the entity's
                // stream; an IOException from the entity after an abort is expected and only
                // logged.
                Io.closeQuietly(fos);
                Io.closeQuietly(content);
                try {
                    consumeContent(entity);
                } catch (IOException e) {
                    Log.w(LOGTAG, "consumeContent() failed. It's OK if operation was aborted. [cancelDownload=" + cancelDownload + "]");
                }
            }
            SmartDriveNotifications.notifyDownloadSuccess(resultReceiver);

        } catch (SmartDriveException e) {
            Log.e(LOGTAG, "Exception downloading", e);
            throw e;
        } finally {
            // The outer `finally` closes the response entity again on every path, including the
            // 304 return.
            closeUnusedStreamQuietly(response);
        }

        return newETag;
    }

    /**
     * Written by `cancelDownload()` from another thread and read by the download loop. It holds
     * one file at a time, so a second cancel request replaces the first before the first is seen.
     */
    private volatile File cancelDownload;
    /**
     * Holds the most recently started upload. It is not cleared when that upload ends, so only the
     * latest call can be cancelled.
     */
    private volatile Call uploadCall = null;

    /**
     * `Call.cancel()` runs on a new thread, so this method returns immediately. If no upload has
     * started yet, it only logs.
     */
    public void cancelUpload() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (uploadCall != null) {
                    uploadCall.cancel();
                } else {
                    Log.w(LOGTAG, "Failed to cancel Upload. uploadCall = null");
                }
            }
        }).start();

    }

    /**
     * This overload always shows the start and success notifications.
     */
    public boolean upload(final UploadResource uploadResource, final ResultReceiver resultReceiver) throws SmartDriveException {
        return this.upload(uploadResource, resultReceiver, true);
    }

    /**
     * Uploads given file to the server. While uploading it will post the percentage of uploaded data
     * to the ResultReceiver.
     *
     * @param uploadResource        the {@link UploadResource} for the upload request
     * @param resultReceiver        the {@link ResultReceiver} for receiving the status of the upload operation.
     * @param showUploadNotification indicates if a upload notification should be shown.
     * @return true if upload was successful, false otherwise
     */
    public boolean upload(final UploadResource uploadResource, final ResultReceiver resultReceiver, final boolean showUploadNotification) throws SmartDriveException {
        final File sourceFile = uploadResource.file;
        final String targetUrl = uploadResource.uploadUri;
        final String targetId = uploadResource.finalResourceId;
        final String toUploadFileName = uploadResource.fileName;
        // The MD5 is computed from the upload resource's file object and is sent as the
        // Content-MD5 header.
        final String contentMd5Header = uploadResource.file.getBase64Md5();

        if (sourceFile == null) {
            throw new IllegalArgumentException("sourceFile is null");
        }
        if (TextUtils.isEmpty(targetUrl)) {
            throw new IllegalArgumentException("uploadUri is empty");
        }
        if (resultReceiver == null) {
            throw new IllegalArgumentException("resultReceiver is null");
        }

        InputStream is = null;
        try {

            Long fileSize = sourceFile.length();
            // The size is added as an extra query parameter, which assumes `targetUrl` already has
            // a query string. For example, `...?id=7` with a 1024-byte file becomes
            // `...?id=7&x_size=1024`.
            String newTargetUrl = targetUrl + "&x_size=" + fileSize;

            if (showUploadNotification) {
                SmartDriveNotifications.notifyUploadStart(fileSize, toUploadFileName, resultReceiver);
            }

            // The User-Agent is the app header followed by the `http.agent` system property, or by
            // "Android" when that property is unset.
            final String userAgentForBackend = System.getProperty("http.agent", "Android");

            // The upload is executed directly on the OkHttp client taken from the login logic, not
            // through `LoginLogic.doRequest`.
            final OkHttpClient okHttpClient = loginLogic.getOkHttpClient();

            is = new BufferedInputStream(new FileInputStream(sourceFile));
            final InputStream fileInputStream = is;

            // Streams the already-opened file in 1024-byte chunks. The declared length is the file
            // length read before the request started, and the counters live in the body object, so
            // they keep accumulating across calls to `writeTo`.
            RequestBody body = new RequestBody() {
                private final int UPLOAD_BUFFER_SIZE = 1024;
                private long uploaded = 0;
                private int lastProgress = 0;
                private int read = 0;
                private final byte buf[] = new byte[UPLOAD_BUFFER_SIZE];

                @Override
                public MediaType contentType() {
                    return MediaType.parse("application/octet-stream");
                }

                @Override
                public long contentLength() throws IOException {
                    return fileSize;
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    // The loop stops when `read` returns 0 or -1.
                    while ((read = fileInputStream.read(buf)) > 0) {
                        sink.write(buf, 0, read);
                        uploaded += read;
                        // With a 2048-byte file, the first 1024-byte chunk gives (1024/2048)*100 =
                        // 50; as with downloads, notifications fire only when the percentage
                        // rises.
                        int currentProgress = (int) ((uploaded / (float) fileSize) * 100);
                        if (currentProgress > lastProgress) {
                            lastProgress = currentProgress;
                            SmartDriveNotifications.notifyUploadProgress(lastProgress, toUploadFileName, targetId, resultReceiver);
                        }
                    }
                }
            };


            Request request = new Request.Builder()
                    .url(newTargetUrl)
                    .post(body)
                    .addHeader(HEADER_CONTENT_MD5, contentMd5Header)
                    .addHeader("X-UI-API-KEY", mContext.getResources().getString(R.string.restfs_api_key))
                    .addHeader("X-UI-APP", LoginLogic.getXuiAppHeader())
                    .addHeader("User-Agent", LoginLogic.getXuiAppHeader() + " " + userAgentForBackend)
                    .build();

            // The call is stored before `execute()` blocks so that `cancelUpload()` can reach it
            // from another thread.
            uploadCall = okHttpClient.newCall(request);
            Response response = uploadCall.execute();
            // A status other than 200, 201 or 202 throws a SmartDriveException, which bypasses the
            // IOException handler below and leaves the source file on disk.
            assertResponseCorrect(response);

            if (showUploadNotification) {
                SmartDriveNotifications.notifyUploadSuccess(resultReceiver);
            }

        } catch (IOException e) {
            // A cancelled upload deletes the source file and sends the cancel notification even
            // when `showUploadNotification` is false, then returns false instead of throwing.
            if (uploadCall != null && uploadCall.isCanceled()) {
                Log.v(LOGTAG, "Upload aborted");
                if (sourceFile.exists()) {
                    sourceFile.delete();
                }
                SmartDriveNotifications.notifyUploadCancelled(toUploadFileName, resultReceiver);
                return false;
            } else {
                Log.w(LOGTAG, "error:" + e.getMessage(), e);
                throw new SmartDriveException(e.getMessage(), e);
            }
        } finally {
            Io.closeQuietly(is);
        }

        // After a successful upload the source file is deleted, so the caller must not expect it
        // to remain.
        if (sourceFile.exists()) {
            sourceFile.delete();
        }
        return true;

    }

    /**
     * A failure to create the directory is only logged; the later write then fails inside
     * `download`'s error handling.
     */
    private void createDirectoryIfNeeded(File targetFile) {
        final File directoryToCreate = targetFile.getParentFile();
        if (!directoryToCreate.exists() && !directoryToCreate.mkdirs()) {
            Log.w(LOGTAG, "Creation of directory failed!");
        }

    }

    /**
     * Delegates to the static login logic; the result is null until a login has loaded a context,
     * which `ensurePACSync` does on demand.
     */
    public PersonalAgentContext getPacs() {
        return loginLogic.getPacs();
    }


    public void cancelDownload(final File fileToCancel) {
        cancelDownload = fileToCancel;
    }

    /**
     * Closes the entity's stream and swallows IllegalStateException and IOException, so it can be
     * called on any response, including null or one whose content was already read.
     */
    public static void closeUnusedStreamQuietly(HttpResponse nullableResponse) {
        if (nullableResponse != null && nullableResponse.getEntity() != null) {
            try {
                consumeContent(nullableResponse.getEntity());
            } catch (IllegalStateException | IOException e) {
                Log.w(LOGTAG, "Problem closing HttpResponse", e);
            }
        }
    }

    /**
     * Closes the content stream of the given entity.
     *
     * @param entity Response-entity of a request
     * @throws IOException in case of content is not available / kown
     */
    private static void consumeContent(final HttpEntity entity) throws IOException {
        // Closes the stream instead of draining the rest of the body.
        if (entity != null) {
            final InputStream instream = entity.getContent();
            if (instream != null) {
                instream.close();
            }
        }
    }


    /**
     * Creates the HTTP request matching the method of a RestFS operation.
     */
    public class BasicRequestFactory implements IHttpRequestFactory {

        @Override
        public HttpRequestBase createRequest(AbstractRestFSOperation operation) throws SmartDriveException {
            // This is an inner class, so the base URI is read from the enclosing communicator on
            // every request. Methods other than GET, PATCH, DELETE and POST, including NONE, throw
            // a RuntimeException.
            HttpRequestBase request = null;


            // The base URI is resolved before the switch, so a missing context fails with
            // SmartDriveException even for methods the switch would reject.
            String apiEntryPoint = getRestFSBaseURI();
            switch (operation.getRequestMethod()) {
                case GET:
                    request = new HttpGet(operation.getUrl(apiEntryPoint));
                    break;
                case PATCH:
                    request = new HttpPatch(operation.getUrl(apiEntryPoint));
                    break;
                case DELETE:
                    request = new HttpDelete(operation.getUrl(apiEntryPoint));
                    break;
                case POST:
                    request = new HttpPost(operation.getUrl(apiEntryPoint));
                    break;
                default:
                    throw new RuntimeException("Can not create Request for Method: " + operation.getRequestMethod() + " (" + operation + ")");
            }

            return request;
        }
    }


    /**
     * Both alias fields are static, so all instances share them. `sAliases` is set only by a
     * successful user-info download.
     */
    private static Userinfo.Aliases sAliases;
    private static Userinfo.Aliases sDefaultAliases;

    /**
     * Returns the downloaded aliases once a download has succeeded, and the generated defaults
     * before that.
     */
    public static Userinfo.Aliases getAliases() {
        return sAliases == null ? getDefaultAliases() : sAliases;
    }

    @Deprecated
    private static Userinfo.Aliases getDefaultAliases() {
        // Builds the defaults once and caches them, mapping each system folder name to
        // `resourceAlias/<name>`; for example, ROOT maps to `resourceAlias/ROOT`.
        if (sDefaultAliases == null) {
            final HashMap<String, String> defaultAliasMap = new HashMap<>();
            for (final Contract.SystemFolder sysFolder : Contract.SystemFolder.values()) {
                defaultAliasMap.put(sysFolder.name(), "resourceAlias/" + sysFolder.name());
            }
            sDefaultAliases = new Userinfo.Aliases(defaultAliasMap);
        }
        return sDefaultAliases;
    }

    public interface IHttpRequestFactory {
        HttpRequestBase createRequest(AbstractRestFSOperation operation) throws SmartDriveException;
    }

    /**
     * Forces {@link SmartDriveCommunicator} to synchronize the active PACs
     * <p/>
     * This is done by a login
     *
     * @throws SmartDriveException if something with connection or provisioning was not OK
     */
    public void ensurePACSync() throws SmartDriveException, IOException {
        // Logs in only when no context is loaded; when one is already present, the method does
        // nothing. A LOGGED_OUT result clears the stored login token and throws BAD_CREDENTIALS,
        // while any other status that is not LOGGED_IN returns without error.
        PersonalAgentContext pacs = getPacs();
        if (pacs == null) {
            try {
                final LoginLogic.LoginResponseResult result = getLoginLogic().doLogin();
                if (result.getStatus() != LoginLogic.LoginResponseResult.Status.LOGGED_IN) {
                    if (result.getStatus() == LoginLogic.LoginResponseResult.Status.LOGGED_OUT) {
                        SmartDriveException smartDriveException = new SmartDriveException(SmartDriveException.ErrorType.BAD_CREDENTIALS);
                        clearToken();
                        throw smartDriveException;
                    }
                }
            } catch (ConnectTimeoutException te) {
                Log.e(LOGTAG, "QueueWorker - Timeout", te);
                final SmartDriveException smartDriveException = new SmartDriveException(SmartDriveException.ErrorType.TIMEOUT);
                throw smartDriveException;
            } catch (IOException ioe) {
                Log.e(LOGTAG, "QueueWorker - IO Exception", ioe);
                ioe.printStackTrace();
                throw ioe;
            }
        }
    }

    private void clearToken() {
        // Removes the stored login token from the app's saved settings through `LoadSaveManager`.
        LoadSaveManager.clearLoginToken(mContext);
    }

    public Context getContext() {
        return mContext;
    }
}
