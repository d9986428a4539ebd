/*
 * Serves one encrypted file as decrypted content over HTTP on localhost, so a consumer can read it
 * by URL. Each GET whose path ends with the random access token opens the file and starts a
 * background thread that decrypts it into an in-memory pipe. The response body reads from the
 * other end of that pipe. With a Range header, the handler skips the decrypted stream forward to
 * the start offset and answers 206 with the rest of the file. Before answering, it can wait
 * briefly for the pipe to hold prebufferSize bytes.
 */
package com.meltarix.portal.mobilemessenger.library.crypto;

import android.util.Log;

import com.meltarix.portal.mobilemessenger.crypto.LocalStorageEncryption;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;
import com.meltarix.portal.mobilemessenger.util.IOUtils;
import com.meltarix.portal.mobilemessenger.util.StringUtils;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

import org.greenrobot.essentials.io.PipelineOutputStream;

public class CryptoFileServer extends NanoHTTPD {

    public static final String TAG = "CryptoFileServer";

    public static final String LOCALHOST = "localhost";
    public static final int BUFFER_SIZE_KB = 128;

    private final LocalStorageEncryption encryption;
    private final FileInfo fileInfo;
    private final int prebufferSize;
    private final boolean debug;
    private final String accessToken;

    public CryptoFileServer(LocalStorageEncryption encryption, FileInfo fileInfo, int prebufferSize, boolean debug) {
        // Port 0 lets the system pick a free port, so the real port is only known afterwards
        // through getListeningPort.
        super(LOCALHOST, 0);

        this.encryption = encryption;
        this.fileInfo = fileInfo;
        this.prebufferSize = prebufferSize;
        this.debug = debug;

        // The token is BUFFER_SIZE_KB (128) random bytes, Base64url-encoded, and becomes the path
        // that serve requires and getFileUrl hands out.
        byte[] token = new byte[BUFFER_SIZE_KB];
        new SecureRandom().nextBytes(token);
        this.accessToken = StringUtils.toBase64Url(token);
    }

    @Override
    public Response serve(IHTTPSession session) {
        Response response;
        if (session.getMethod() == Method.GET) {
            // Only the end of the path is checked, so any URI ending with the token is accepted.
            if (session.getUri().endsWith(accessToken)) {
                try {
                    String range = session.getHeaders().get("range");
                    if (debug) {
                        Log.d(TAG, "Got GET request with range " + range);
                    }
                    if (range != null) {
                        response = servePartial(range);
                    } else {
                        InputStream resultInputStream = prepareResponseInputStream();
                        checkPrebuffer(resultInputStream);
                        // A known positive size gives a Content-Length response; a size of 0 or
                        // less falls back to chunked transfer because the length is unknown.
                        response = fileInfo.decryptedFileSize > 0 ?
                                newFixedLengthResponse(Status.OK, fileInfo.mimeType, resultInputStream, fileInfo.decryptedFileSize) :
                                newChunkedResponse(Status.OK, fileInfo.mimeType, resultInputStream);
                    }
                } catch (Exception e) {
                    // Any failure, including an interrupted wait or a skip past end of stream,
                    // becomes a plain 500 response.
                    Log.e(TAG, "Internal error", e);
                    response = newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain", "Internal Error");
                }
            } else {
                LogUtils.e(TAG, "No access granted for request " + session.getUri());
                // Requests without the token still get status 200, but only the body "OK" and none
                // of the file.
                response = newFixedLengthResponse(Status.OK, "text/plain", "OK");
            }
        } else {
            response = newFixedLengthResponse(Status.METHOD_NOT_ALLOWED, "text/plain", Status.METHOD_NOT_ALLOWED.getDescription());
        }

        return response;
    }

    /**
     * Only the start offset of "bytes=N-..." is read; an end after the dash is ignored, and the
     * reply always runs to the last byte. Example: size 1000 and "bytes=200-" skips 200 decrypted
     * bytes and sends 800 with Content-Range "bytes 200-999/1000".
     */
    private Response servePartial(String range) throws IOException, InterruptedException {
        Long rangeFrom = null;
        long size = fileInfo.decryptedFileSize;

        // Without a positive known size no range can be computed, so rangeFrom stays null and the
        // request is answered 416.
        if (size > 0 && range.startsWith("bytes=")) {
            int dashPos = range.indexOf('-');
            if (dashPos != -1) {
                try {
                    rangeFrom = Long.parseLong(range.substring("bytes=".length(), dashPos));
                } catch (NumberFormatException wrongRange) {
                    // rangeFrom stays null, answered as not satisfiable below
                }
            }
        }

        Response response;
        // The offset must lie in [0, size); for example, "bytes=1000-" on a 1000-byte file is
        // refused.
        if (rangeFrom != null && rangeFrom >= 0 && rangeFrom < size) {
            InputStream resultInputStream = prepareResponseInputStream();
            // Decrypted bytes only exist once the streaming thread has written them, so skipping
            // is repeated until the whole offset is consumed.
            for (long remaining = rangeFrom; remaining > 0; ) {
                // The 5 ms pause gives the decrypting thread time to fill the pipe between skip
                // attempts.
                Thread.sleep(5L);
                int available = resultInputStream.available();
                long skipped = resultInputStream.skip(remaining);
                // A skip of 0 can mean the pipe is merely empty for now, so one byte is read to
                // tell waiting apart from end of stream.
                if (skipped == 0) {
                    if (resultInputStream.read() < 0) {
                        throw new EOFException();
                    }
                    skipped = 1;
                }
                if (skipped < 0) {
                    throw new EOFException();
                }
                remaining -= skipped;
                if (debug) {
                    Log.d(TAG, "Available/skipped: " + available + "/" + skipped);
                }
            }

            checkPrebuffer(resultInputStream);
            // The declared length is the tail from the offset to the end, matching the
            // Content-Range computed below.
            response = newFixedLengthResponse(Status.PARTIAL_CONTENT, fileInfo.mimeType, resultInputStream,
                    size - rangeFrom);
            response.addHeader("Accept-Ranges", "bytes");
            String contentRange = "bytes " + rangeFrom + "-" + (size - 1) + "/" + size;
            if (debug) {
                Log.d(TAG, "Serving content rage: " + contentRange);
            }
            response.addHeader("Content-Range", contentRange);
        } else {
            Log.e(TAG, "Could not satisfy range: " + range);
            response = newFixedLengthResponse(Status.RANGE_NOT_SATISFIABLE, "text/plain", Status.RANGE_NOT_SATISFIABLE.getDescription());
        }
        return response;
    }

    /**
     * Each call opens the file again and starts its own decrypting thread, and the caller owns the
     * returned reading end. The pipe holds 128 * 1024 = 131072 bytes, so the writer has to wait
     * whenever the reader falls that far behind.
     */
    private InputStream prepareResponseInputStream() throws IOException {
        final InputStream in = new BufferedInputStream(new FileInputStream(fileInfo.encryptedFile));
        final PipelineOutputStream out = new PipelineOutputStream(BUFFER_SIZE_KB * 1024);
        InputStream result = out.getInputStream();

        new Thread() {

            @Override
            public void run() {
                if (debug) {
                    Log.d(TAG, "Start streaming thread...");
                }
                try {
                    // Decryption writes into the pipe and so runs only as fast as the HTTP
                    // response drains it.
                    encryption.decryptLocalStorage(in, out);
                    out.flush();
                    if (debug) {
                        Log.d(TAG, "Streaming done...");
                    }
                } catch (Exception e) {
                    if (e instanceof IOException) {
                        // A "Pipe is closed" IOException is treated as the reader having gone
                        // away, so it is logged as a normal stop rather than a failure.
                        if ("Pipe is closed".equals(e.getMessage())) {
                            Log.i(TAG, "Stopped streaming because of closed pipe");
                            return;
                        }
                        Log.i(TAG, "Could not stream/decrypt", e);
                    } else {
                        Log.w(TAG, "Could not stream/decrypt", e);
                    }
                } finally {
                    // Both ends are closed whether decryption finished or failed, releasing the
                    // file and the writing end of the pipe.
                    IOUtils.closeSafe(in);
                    IOUtils.closeSafe(out);
                }
            }
        }.start();

        return result;
    }

    /**
     * First waits up to about 100 x 1 ms for any data to appear. It then polls every 5 ms until at
     * least prebufferSize bytes are available or the count stops growing. Example: with
     * prebufferSize 65536, readings of 16384 and then 16384 again end the wait early. A
     * prebufferSize of 0 or less skips all waiting, and an interrupt simply ends it.
     */
    private void checkPrebuffer(InputStream inputStream) throws IOException {
        // wait until prebufferSize bytes are available or the pipe stops filling up
        if (prebufferSize > 0) {
            if (debug) {
                Log.d(TAG, "Available before prebuffering: " + inputStream.available());
            }
            try {
                for (int i = 0; i < 100 && inputStream.available() == 0; i++) {
                    Thread.sleep(1L);
                }
                for (int oldAvailable = 0; inputStream.available() < prebufferSize; ) {
                    int available = inputStream.available();
                    Thread.sleep(5L);
                    oldAvailable = available;
                    available = inputStream.available();
                    if (debug) {
                        Log.d(TAG, "Prebuffering: " + oldAvailable + ", " + available);
                    }
                    if (oldAvailable == available) {
                        // does not seem to build up in the pipe anymore, abort
                        break;
                    }
                }
            } catch (InterruptedException e) {
                // give up.
            }
        }
    }

    /**
     * Combines the bound port with the token path, which is the only path serve answers with file
     * data.
     */
    public String getFileUrl() {
        return "http://" + LOCALHOST + ":" + getListeningPort() + "/" + accessToken;
    }

    /**
     * A decryptedFileSize above 0 enables Content-Length responses and range requests; 0 or less
     * means the size is unknown.
     */
    public static class FileInfo {

        public final File encryptedFile;
        public final long decryptedFileSize;
        public final String mimeType;

        public FileInfo(File encryptedFile, long decryptedFileSize, String mimeType) {
            this.encryptedFile = encryptedFile;
            this.decryptedFileSize = decryptedFileSize;
            this.mimeType = mimeType;
        }
    }
}
