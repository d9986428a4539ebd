/*
 * Uploads an already encrypted file in fixed-size pieces, then finalizes it. uploadChunksSync runs
 * first: it resumes from the file's uploaded-chunk count and bumps that count on the shared XFile
 * after each accepted piece. Only if it returns true should finishChunkUpload run, which POSTs the
 * total size and copies the reference and store IDs from the response headers onto the same XFile.
 * Both retry with back-off up to JavaFileExchangeProvider.MAX_ATTEMPTS and report failures through
 * the callback.
 */
package com.meltarix.portal.mobilemessenger.gateway.fileexchange;

import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.util.BackOffHelper;
import com.meltarix.portal.mobilemessenger.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

public class ChunkUpload {
    private final int chunkSize;
    private final String uploadUrl;
    /**
     * Index of the last '/' in uploadUrl; the text after it becomes the request token.
     */
    private final int idxToken;
    private final FileExchangeCallback<XFile> callback;
    private XFile uploadingFile;

    public ChunkUpload(XFile file, FileExchangeCallback<XFile> callback) {
        chunkSize = file.getChunkSize().intValue();
        uploadUrl = file.getUploadUrl();
        idxToken = uploadUrl.lastIndexOf("/");
        this.callback = callback;
        uploadingFile = file;
    }

    /**
     * Sends one piece per loop pass until end of file or until a piece fails every attempt, and
     * returns false once such a failure has been reported.
     */
    public boolean uploadChunksSync(FileChunkUploadService uploadService) {
        BufferedInputStream is = null;
        boolean chunkUploadIsOk = true;
        try {
            is = new BufferedInputStream(new FileInputStream(new File(uploadingFile.getEncryptedUploadFile())));

            // Resume point: pieces already accepted are skipped. For example, chunk size 1000 with
            // 3 uploaded chunks gives offset 3000, so the stream skips 3000 bytes and the next
            // piece goes out with x_offset=3000.
            int offset = uploadingFile.getChunkSize().intValue() * uploadingFile.getUploadedChunks().intValue();
            byte[] chunk = new byte[chunkSize];
            is.skip(offset);

            int read;
            while ((read = is.read(chunk)) != -1 && chunkUploadIsOk) {
                // A short read is trimmed so the body and x_size carry only the bytes read; for
                // example, 400 bytes read into a 1000-byte buffer sends 400 bytes.
                chunk = reduceSizeIfLastChunk(read, chunk);
                TypedByteArray data = new TypedByteArray("application/octet-stream", chunk);

                boolean success = false;
                int attempts = 0;
                // The attempt limit applies per piece, not to the whole file.
                while (!success && attempts < JavaFileExchangeProvider.MAX_ATTEMPTS) {
                    attempts++;
                    try {
                        String requestToken = getUploadChunkToken(offset, chunk);
                        Response response = uploadService.upload(requestToken, data);
                        // Any status other than 200 is retried after a back-off delay and is only
                        // reported once the attempts run out.
                        if (response.getStatus() == 200) {
                            success = true;
                            // Counting on the XFile lets a later call resume after this piece
                            // instead of starting over.
                            uploadingFile.setUploadedChunks(uploadingFile.getUploadedChunks().intValue() + 1);
                        } else {
                            try {
                                Thread.sleep(BackOffHelper.getExponentialBackOffValueInMillis(attempts));
                            } catch (InterruptedException e2) {
                                // Interruption restores the flag and abandons the piece; because
                                // success is still false, the check below reports it as a
                                // max-attempts failure.
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                    } catch (RetrofitError e) {
                        // An error on the last attempt is reported with its real cause and stops
                        // the upload.
                        if(attempts >= JavaFileExchangeProvider.MAX_ATTEMPTS) {
                            chunkUploadIsOk = false;
                            JavaFileExchangeProvider.retrofitErrorCallback(callback, e, uploadingFile);
                        } else {
                            try {
                                Thread.sleep(BackOffHelper.getExponentialBackOffValueInMillis(attempts));
                            } catch (InterruptedException e2) {
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                    }
                }
                // Covers the ways the retry loop can end without success and without a report yet:
                // non-200 responses on every attempt, or an interrupted sleep.
                if(chunkUploadIsOk && (!success || attempts > JavaFileExchangeProvider.MAX_ATTEMPTS)) {
                    chunkUploadIsOk = false;
                    JavaFileExchangeProvider.retrofitErrorCallback(callback, RetrofitError.unexpectedError(uploadingFile.getUploadUrl(), new Throwable("Max attempts reached")), uploadingFile);
                }
                if (success) {
                    // Advance by the bytes read, not by chunkSize, so offsets stay exact after a
                    // trimmed piece.
                    offset += read;
                }
            }
        } catch (IOException exc) {
            callback.onError(new FileExchangeError(FileExchangeError.Kind.UNEXPECTED, -1, exc, 0));
        } finally {
            IOUtils.closeSafe(is);
        }
        return chunkUploadIsOk;
    }

    private byte[] reduceSizeIfLastChunk(int read, byte[] chunk) {
        return read < chunkSize ? Arrays.copyOf(chunk, read) : chunk;
    }

    /**
     * Tells the server the upload is complete. Success is judged by the IDs in the response
     * headers, not by the status code; when both are present the callback gets the file and true
     * is returned.
     */
    public boolean finishChunkUpload(FinishChunkUploadService restFinishInterface) {
        File dataPath = new File(uploadingFile.getEncryptedUploadFile());
        long byteCount = dataPath.length();

        // A missing or empty encrypted file has length 0 and is rejected before any request is
        // made.
        if (byteCount == 0) {
            RuntimeException ex = new RuntimeException("Length of file to upload is 0");
            callback.onError(new FileExchangeError(FileExchangeError.Kind.UNEXPECTED, -1, ex, 0));
            return false;
        }

        // The body is the full encrypted length as JSON; for example, a 5000-byte file gives
        // {"totalSize": 5000}.
        String totalSize = "{\"totalSize\": " + byteCount + "}";
        TypedInput in;
        try {
            in = new TypedByteArray("application/json", totalSize.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException exc) {
            callback.onError(new FileExchangeError(FileExchangeError.Kind.UNEXPECTED, -1, exc, 0));
            return false;
        }

        boolean worked = false;
        int attempts = 0;
        while(attempts < JavaFileExchangeProvider.MAX_ATTEMPTS && !worked) {
            attempts++;
            try {
                //We have everything we need - finish the upload.
                Response response = restFinishInterface.upload(getUploadToken(), in);
                List<Header> headers = response.getHeaders();
                for (Header header : headers) {
                    if ("X-UI-CDOS-RefId".equals(header.getName())) {
                        uploadingFile.setReferenceId(header.getValue());
                    } else if ("X-UI-CDOS-StoreId".equals(header.getName())) {
                        uploadingFile.setStoreId(header.getValue());
                    }
                }
                // Both IDs must be present; a response missing either is treated as a failed
                // attempt and retried.
                if(uploadingFile.getReferenceId() != null && uploadingFile.getStoreId() != null) {
                    worked = true;
                    callback.onSuccess(new FileExchangeResponse<>(uploadingFile, response.getStatus()));
                    return true;
                } else if (attempts < JavaFileExchangeProvider.MAX_ATTEMPTS) {
                    try {
                        Thread.sleep(BackOffHelper.getExponentialBackOffValueInMillis(attempts));
                    } catch (InterruptedException e2) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            } catch (RetrofitError e) {
                if(attempts >= JavaFileExchangeProvider.MAX_ATTEMPTS) {
                    JavaFileExchangeProvider.retrofitErrorCallback(callback, e, uploadingFile);
                    return false;
                }
                else {
                    try {
                        Thread.sleep(BackOffHelper.getExponentialBackOffValueInMillis(attempts));
                    } catch (InterruptedException e2) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }

            }
        }
        // Reached when the attempts run out without both IDs, or when a back-off sleep was
        // interrupted; both cases are reported as max attempts reached.
        JavaFileExchangeProvider.retrofitErrorCallback(callback, RetrofitError.unexpectedError(uploadingFile.getUploadUrl(), new Throwable("Max attempts reached")), uploadingFile);
        return false;
    }

    private String getUploadToken() {
        return uploadUrl.substring(idxToken + 1);
    }

    private String getUploadChunkToken(int offset, byte[] chunk) {
        return uploadUrl.substring(idxToken + 1) + "&x_size=" + chunk.length + "&x_offset=" + offset;
    }

    public interface FileChunkUploadService {
        /**
         * encode = false keeps the token, with its appended size and offset parameters, from being
         * URL-encoded.
         */
        @Headers({"Accept: application/json", "Accept-Encoding: gzip, deflate"})
        @PUT("/{uploadToken}")
        Response upload(@Path(value = "uploadToken", encode = false) String uploadToken, @Body TypedByteArray data);
    }

    public interface FinishChunkUploadService {
        @Headers({"Accept: application/json", "Content-Type: application/json; charset=utf-8"})
        @POST("/{uploadToken}")
        Response upload(@Path(value = "uploadToken", encode = false) String uploadToken, @Body TypedInput in);
    }

}
