package com.meltarix.portal.mobilemessenger.gateway.profile;

import java.io.IOException;

/**
 * Storage for Picture thumbnail.
 */
public interface ProfilePictureStorage<T> {

    /**
     * Stores picture thumbnail in storage.
     *
     * @param thumbnailUri unique identifier to save thumbnail
     * @param dataByteArray thumbnail to save in storage
     * @return return identifier of saved thumbnail
     */
    T storePicture(String thumbnailUri, byte[] dataByteArray) throws IOException;

    /**
     * Deletes identified picture thumbnail.
     *
     * @param thumbnailUri unique identifier of thumbnail
     * @return return success operation
     */
    boolean deletePicture(String thumbnailUri);

}
