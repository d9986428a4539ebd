package com.meltarix.portal.mobilemessenger.library;

import java.io.IOException;

/**
 * A file to be sent has no content.
 */
public class FileEmptyException extends IOException {
    public FileEmptyException() {
        super("File is empty");
    }
}
