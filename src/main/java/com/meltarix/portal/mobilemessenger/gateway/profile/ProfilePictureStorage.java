package com.meltarix.portal.mobilemessenger.gateway.profile;

import java.io.IOException;

/**
 * Storage for Picture thumbnail.
 */
public interface ProfilePictureStorage<T> {

    /**
     * Stores picture thumbnail in storage.
     *
     * @param fileName unique identifier to save thumbnail
     * @param dataByteArray thumbnail to save in storage
     * @return return identifier of saved thumbnail
     */
    T storePicture(String fileName, byte[] dataByteArray) throws IOException;

    /**
     * Deletes identified picture thumbnail.
     *
     * @param fileName unique identifier of thumbnail
     * @return return success operation
     */
    boolean deletePicture(String fileName);

}
