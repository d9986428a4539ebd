/*
 * Moves attachments between local storage and a file-exchange server through Retrofit. An upload
 * first produces a keyblock-encrypted transfer copy and records it on the XFile. It then uses
 * ChunkUpload when the file has a chunk size, or otherwise a single POST retried recursively. A
 * download streams the body, decrypts it with the file's IV and MAC, and re-encrypts it into local
 * storage. Every adapter adds the client identification header, and errors reach the callback as
 * FileExchangeError values.
 */
package com.meltarix.portal.mobilemessenger.gateway.fileexchange;

import com.meltarix.portal.mobilemessenger.crypto.EncryptionProperties;
import com.meltarix.portal.mobilemessenger.crypto.EncryptionResult;
import com.meltarix.portal.mobilemessenger.crypto.KeyblockManager;
import com.meltarix.portal.mobilemessenger.crypto.LocalStorageEncryption;
import com.meltarix.portal.mobilemessenger.data.Keyblock;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.util.BackOffHelper;
import com.meltarix.portal.mobilemessenger.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.logging.Level;
import java.util.logging.Logger;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Streaming;
import retrofit.mime.TypedFile;

public class JavaFileExchangeProvider extends FileExchangeProvider {

	protected static final Logger LOG = Logger.getLogger("FileX");
	private static final int HTTP_FORBIDDEN = 403;
	private static final int HTTP_OK = 200;
    /**
     * Total tries per request, shared with ChunkUpload; it also bounds the regularUpload
     * recursion.
     */
    public static final int MAX_ATTEMPTS = 4;

	private final File downloadDirectory;
	private final File uploadDir;
	private final LocalStorageEncryption localStorageEncryption;
	private final DatabaseConnection databaseConnection;
	private final boolean debug;
	private final RequestInterceptor requestInterceptor;
	public JavaFileExchangeProvider(final String clientIdentification,
                                    File downloadDirectory, File uploadDir,
                                    LocalStorageEncryption localStorageEncryption, DatabaseConnection databaseConnection, boolean debug) {
		this.downloadDirectory = downloadDirectory;
		this.uploadDir = uploadDir;
		this.localStorageEncryption = localStorageEncryption;
		this.databaseConnection = databaseConnection;
		this.debug = debug;

		// Adds X-UI-Application with the client identification to every request made through
		// createRestAdapter.
		requestInterceptor = new RequestInterceptor() {
			@Override
			public void intercept(RequestFacade request) {
				request.addHeader("X-UI-Application", clientIdentification);
			}
		};
	}

	/**
	 * Returns true only when the transfer copy exists and the chosen upload path completed;
	 * failures are reported through the callback.
	 */
	@Override
	public boolean uploadFileSync(KeyblockManager keyblockManager, Keyblock keyblock, XFile file, FileExchangeCallback<XFile> callback) {
        boolean uploaded = false;

		// encrypt file if necessary
		try {
			encryptForUpload(keyblockManager, keyblock, file);
		} catch (IOException | GeneralSecurityException exc) {
			if (debug) {
				LOG.log(Level.WARNING, "Encrypting local file failed", exc);
			}
			callback.onError(new FileExchangeError(FileExchangeError.Kind.ENCRYPTION, 0, exc, 0));
			return uploaded;
		}
		String baseUrl = getBaseUrl(file);
		// A positive chunk size selects the resumable chunked path; the chunk and finish services
		// share one base URL.
		boolean isChunkedFile = file.getChunkSize() > 0;
		if(isChunkedFile) {
			ChunkUpload chunkUpload = new ChunkUpload(file, callback);
			ChunkUpload.FileChunkUploadService restInterface = createRestAdapter(baseUrl).create(ChunkUpload.FileChunkUploadService.class);
			ChunkUpload.FinishChunkUploadService finishRestInterface = createRestAdapter(baseUrl).create(ChunkUpload.FinishChunkUploadService.class);

			// Finishing happens only after all pieces are sent; a failed piece has already been
			// reported.
			if(chunkUpload.uploadChunksSync(restInterface)) {
				//We have everything we need - finish the upload.
				uploaded = chunkUpload.finishChunkUpload(finishRestInterface);
			}

		}
		else {
			FileUploadService restInterface = createRestAdapter(baseUrl).create(FileUploadService.class);
			// Counting starts at 1, so MAX_ATTEMPTS bounds the total number of POSTs, for example
			// 4.
			uploaded = regularUpload(file, callback, restInterface, 1);
		}

        return uploaded;
	}

	/**
	 * Produces the transfer copy by decrypting the local-storage copy and encrypting it with the
	 * keyblock into a new file in uploadDir. It records the path, IV, MAC, decrypted size and
	 * encrypted type on the XFile, then saves the record through databaseConnection.
	 */
	private void encryptForUpload(KeyblockManager keyblockManager, Keyblock keyblock, XFile file) throws GeneralSecurityException, IOException {
		final String alreadyEncryptedUploadFilePath = file.getEncryptedUploadFile();
		if (alreadyEncryptedUploadFilePath != null && alreadyEncryptedUploadFilePath.length() > 0) {
			final File encryptedFile = new File(alreadyEncryptedUploadFilePath);
			// An existing transfer copy is reused only if it is a regular file and the record
			// reports complete encryption data, so repeated upload calls skip re-encryption.
			if (encryptedFile.exists() && encryptedFile.isFile() && file.hasCompleteEncryptedUploadData()) {
				return;
			}
		}
		if (debug) {
			LOG.info("Encrypting file for upload: " + file.getId());
		}
		long start = System.currentTimeMillis();
		final File localFile = new File(file.getLocalFile());
		if (!uploadDir.exists()) {
			uploadDir.mkdirs();
		}
		File encryptedUploadFile = new File(uploadDir, System.currentTimeMillis() + "_upload.encrypted");
		InputStream fis = new FileInputStream(localFile);
		// is starts as the raw stream so the finally block still closes the file if wrapping it in
		// the decrypting stream throws.
		InputStream is = fis;
		try {
			is = localStorageEncryption.getLocalStorageDecryptingStream(new BufferedInputStream(fis));
			EncryptionProperties props = keyblockManager.encryptStreamToFile(keyblock, is, encryptedUploadFile);
			file.setEncryptedUploadFile(encryptedUploadFile.getAbsolutePath());
			file.setEncryptedUploadFileIv(props.getIv());
			file.setEncryptedUploadFileMac(props.getHmac());
			file.setTotalSizeDecrypted(props.getDecryptedSize());
			EncryptionResult type = keyblockManager.encryptString(keyblock, file.getType().getString());
			file.setEncryptedFileType(type);

			if (debug) {
				long time = System.currentTimeMillis() - start;
				LOG.info("Encrypted file in " + time + " ms");
			}
			databaseConnection.updateFile(file);
		} finally {
			IOUtils.closeSafe(is);
		}
	}

	@SuppressWarnings("rawtypes")
	public static void retrofitErrorCallback(FileExchangeCallback callback, RetrofitError retrofitError, XFile file) {
		int statusCode = -1;
		FileExchangeError.Kind errorKind = FileExchangeError.Kind.NETWORK;

		if (retrofitError.getResponse() != null) {
			statusCode = retrofitError.getResponse().getStatus();

			if (statusCode == HTTP_FORBIDDEN) {
				errorKind = FileExchangeError.Kind.EXPIRED_URL;
			} else {
				errorKind = FileExchangeError.Kind.HTTP;
			}
		}
		callback.onError(new FileExchangeError(errorKind, statusCode, retrofitError, 0, file));
	}

	private String getBaseUrl(XFile file) {
		int idx = file.getUploadUrl().lastIndexOf("/");
		return file.getUploadUrl().substring(0, idx);
	}

	/**
	 * Single-request upload that retries by calling itself with attempts incremented. On success,
	 * the store and reference IDs from the XFile returned by the server are copied onto the local
	 * file.
	 */
	private boolean regularUpload(XFile file, FileExchangeCallback<XFile> callback, FileUploadService restInterface, int attempts) {
        boolean success = true;
		if (debug) {
			LOG.info("Starting regular upload for " + file.getId() + " (attempt " + attempts + ")");
		}

		int idx = file.getUploadUrl().lastIndexOf("/");
		String token = file.getUploadUrl().substring(idx + 1);

		TypedFile typedFile = new TypedFile("application/octet-stream", new File(file.getEncryptedUploadFile()));

		try {
			XFile xFileResponse = restInterface.upload(token, typedFile);
			if (debug) {
				LOG.info("Regular upload succeeded for file " + xFileResponse.getId() + "; store ID: " + xFileResponse.getStoreId() + ", refId: " + xFileResponse.getReferenceId());
			}
			file.setStoreId(xFileResponse.getStoreId());
			file.setReferenceId(xFileResponse.getReferenceId());

			callback.onSuccess(new FileExchangeResponse<>(file, HTTP_OK));
		} catch (RetrofitError e) {
			if (debug) {
				LOG.info("Regular upload for file " + file.getId() + " failed: " + e);
			}
			boolean expiredUrlError = false;
			if (e.getResponse() != null) {
				int status = e.getResponse().getStatus();
				if (status == HTTP_FORBIDDEN) {
					expiredUrlError = true;
				}
			}
			// A 403 means the upload URL has expired, so it is reported at once. Other errors
			// retry until the limit: failures on attempts 1 to 3 recurse, and a failure on attempt
			// 4 is reported.
			if (attempts < MAX_ATTEMPTS && !expiredUrlError) {
				// When the cause is an EOFException, the retry happens immediately without
				// back-off.
				if (!(e.getCause() instanceof EOFException)) {
					try {
						Thread.sleep(BackOffHelper.getExponentialBackOffValueInMillis(attempts));
					} catch (InterruptedException e2) {
						Thread.currentThread().interrupt();
						// Interruption during back-off ends the retries and reports the current
						// error.
						retrofitErrorCallback(callback, e, file);
						return false;
					}
				}
                success = regularUpload(file, callback, restInterface, ++attempts);
			} else {
				retrofitErrorCallback(callback, e, file);
                success = false;
			}
		}
        return success;
	}

	/**
	 * Fetches the encrypted body behind the file's download URL and decrypts it with the file's
	 * keyblock, IV and MAC. It stores the result re-encrypted for local storage in
	 * downloadDirectory and sets the local path and decrypted size on the XFile. Results go only
	 * to the callback.
	 */
	@Override
	public void downloadFile(KeyblockManager keyblockManager, XFile file, final FileExchangeCallback<XFile> callback) {

		if (!downloadDirectory.exists()) {
			downloadDirectory.mkdirs();
		}

		String url = file.getDownloadUrl().toString();
		int idx = url.lastIndexOf("/");
		String baseUrl = url.substring(0, idx);
		String downloadToken = url.substring(idx + 1);

		FileDownloadService restInterface = createRestAdapter(baseUrl).create(FileDownloadService.class);

		File localPath = null;
		InputStream is = null;
		boolean deleteLocalFileOnError = false;
		try {
			Response response = restInterface.download(downloadToken);
			is = response.getBody().in();
			byte[] iv = file.getEncryptedUploadFileIv();
			byte[] mac = file.getEncryptedUploadFileMac();
			// Without the IV and MAC the body cannot be decrypted; this exception lands in the
			// generic handler and is reported as UNEXPECTED.
			if (iv == null || mac == null) {
				throw new RuntimeException("Insufficient data to get file data");
			}
			InputStream in = keyblockManager.getDecryptingInputStream(is, file.getKeyblockId(), iv, mac);

			localPath = new File(downloadDirectory, System.currentTimeMillis() + "_remote.encrypted");
			file.setTotalSizeDecrypted(localStorageEncryption.encryptLocalStorage(in, localPath));
			file.setLocalFile(localPath.getAbsolutePath());

			callback.onSuccess(new FileExchangeResponse<>(file, response.getStatus()));
		} catch (GeneralSecurityException e) {
			callback.onError(new FileExchangeError(FileExchangeError.Kind.ENCRYPTION, -1, e, 0));
			deleteLocalFileOnError = true;
		} catch (RetrofitError e) {
			retrofitErrorCallback(callback, e, null);
			deleteLocalFileOnError = true;
		} catch (Exception e) {
			callback.onError(new FileExchangeError(FileExchangeError.Kind.UNEXPECTED, -1, e, 0));
			deleteLocalFileOnError = true;
		}
		// On failure the response stream is closed and any partly written local file is deleted.
		if (deleteLocalFileOnError) {
			IOUtils.closeSafe(is);
		}
		if(deleteLocalFileOnError && localPath != null && localPath.isFile()) {
			localPath.delete();
		}
	}


	/**
	 * Builds a new adapter on each call; debug mode logs request headers and arguments.
	 */
	private RestAdapter createRestAdapter(String baseUrl) {
		RestAdapter.Builder builder = new RestAdapter.Builder().setEndpoint(baseUrl).setRequestInterceptor(requestInterceptor);
		if (debug) {
			builder.setLogLevel(RestAdapter.LogLevel.HEADERS_AND_ARGS);
		} else {
			builder.setLogLevel(RestAdapter.LogLevel.NONE);
		}
		return builder.build();
	}

	/**
	 * encode = false keeps the token from being URL-encoded, and the response is converted into an
	 * XFile carrying the server's IDs.
	 */
	public interface FileUploadService {

        @Headers({
                "Accept: */*",
                "Accept-Encoding: gzip, deflate"
        })
		@POST("/{uploadToken}")
		XFile upload(@Path(value = "uploadToken", encode = false) String uploadToken, @Body TypedFile file);
	}

	public interface FileDownloadService {

        @Headers({"Accept: */*"})
		@Streaming
		@GET("/{downloadToken}")
		Response download(@Path(value = "downloadToken", encode = false) String downloadToken);

	}
}
