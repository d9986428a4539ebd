/*
 * Progress snapshot holding a double progress value plus original and transcoded sizes as longs.
 */
package com.meltarix.portal.mobilemessenger.library.events;

import java.util.concurrent.Future;

public class FilePrepForUploadProgressEvent {
    public final double progress;
    public final long sizeOriginal;
    public final long sizeTranscoded;
    /**
     * These two fields are mutable and not set by the constructor, so they stay null until a
     * holder assigns them.
     */
    public Long estimatedVideoTargetSize;
    public Future<Void> processingFuture;

    public FilePrepForUploadProgressEvent(double progress, long sizeOriginal, long sizeTranscoded) {
        this.progress = progress;
        this.sizeOriginal = sizeOriginal;
        this.sizeTranscoded = sizeTranscoded;
    }
}
