/*
 * Holds a folder listing: the URI of the folder collection and the top-level RestFolderResponse
 * entries, each of which can nest further folders.
 */
package com.meltarix.portal.network.responses;

import java.util.List;

public class RestFolderListResponse {

    String foldersURI;
    
    List<RestFolderResponse> folder;

    public String getFoldersURI() {
        return foldersURI;
    }

    public void setFoldersUURI(String foldersURI) {
        this.foldersURI = foldersURI;
    }

    public List<RestFolderResponse> getFolder() {
        return folder;
    }

    public void setFolders(List<RestFolderResponse> folders) {
        this.folder = folders;
    }
}
