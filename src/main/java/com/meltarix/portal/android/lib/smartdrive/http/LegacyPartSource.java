package com.meltarix.portal.android.lib.smartdrive.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * Source of the data of a file part in a multipart upload.
 */
public interface LegacyPartSource {

    /**
     * Gets the length of the file represented by this source. This is used
     * to calculate the length of the part.
     * 
     * @return the current length of the source.
     */
    long getLength() ;

    /**
     * Gets the file name of the source. This is used to transmit the file
     * name in the posted multipart. The name does not need to exist on the
     * filesystem.
     * 
     * @return the name of the source.
     */
    String getFileName();

    /**
     * Returns an InputStream that can be used to retrieve the data for this
     * PartSource.
     * 
     * @throws IOException on any error that occurs when creating the
     * InputStream
     * @return an InputStream that can be used to retrieve data for this
     * PartSource.
     */
    InputStream createInputStream() throws IOException;

}
