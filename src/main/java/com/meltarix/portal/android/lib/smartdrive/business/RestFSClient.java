/*
 * Declares the operations of one file-store client. The request-prefixed methods all return
 * nothing, and of these only requestContainerSync declares SmartDriveException. Every
 * perform-prefixed method declares SmartDriveException; some return a ResponseInfo, a Uri or a
 * ResponseSingleShare, and the others return nothing. The interface also exposes the sort order,
 * the user id, a Cursor loader and a content Uri per container, the aliases and the communicator.
 */
package com.meltarix.portal.android.lib.smartdrive.business;

import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.Loader;

import com.meltarix.portal.android.lib.smartdrive.SmartDriveCommunicator;
import com.meltarix.portal.android.lib.smartdrive.request.SmartDriveException;
import com.meltarix.portal.android.lib.smartdrive.utils.UploadFile;

import java.util.Set;

public interface RestFSClient {

    void requestCreateContainer(String parentResource, String name);

    void requestRename(String parentResource, String resource, String newName);

    /**
     * Unlike requestMove, this takes no source parent key, only the resource keys and the target
     * container.
     */
    void requestCopy(String[] resourcesToMove, String targetContainerKey);

    void requestMove(String sourceParentKey, String[] resourcesToMove, String targetContainerKey);

    void requestMoveToTrash(String containerKey, String[] resourceKeys);

    void requestResourceSync(String resourceUri, String eTag);

    void requestContainerSync(String containerKey, String eTag) throws SmartDriveException;

    void requestEmptyTrash();

    void requestDeleteFromTrash(String containerKey, String resourceKey);

    /**
     * Three overloads share this name: this one returns a ResponseInfo, while the cursor-and-index
     * form and the depth form return nothing.
     */
    ResponseInfo performContainerSync(final String containerKey, final String eTagOrNull) throws SmartDriveException;

    ResponseInfo performResourceSync(String resourceKey, String resourceETag) throws SmartDriveException;

    void performUploadByUri(String targetKey, Uri sourceFeedUri, String fileName) throws SmartDriveException;

    Uri performRefreshUploadUriForResourceId(String resourceId) throws SmartDriveException;

    Uri performRefreshUploadUriForFile(String fileName, UploadFile parameter) throws SmartDriveException;

    ResponseSingleShare performCreateShare(final String shareName, final String resourceId)throws SmartDriveException;

    String getCurrentSortOrder();

    UserId getInternalUserId();

    Loader<Cursor> loadContainer(final String containerKey);

    void requestDeleteLocalFiles(Set<String> containerKeys, String fileDir);

    void performContainerSync(Cursor cursor, int i) throws SmartDriveException;

    void performContainerSync(String containerKey, String eTag, int depth) throws SmartDriveException;

    Uri getContainerContentUri(String containerKey);

    Userinfo.Aliases getAliases();

    SmartDriveCommunicator getSmartDriveCommunicator();
}
