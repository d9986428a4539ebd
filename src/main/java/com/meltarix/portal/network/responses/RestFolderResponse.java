/*
 * Describes one mail folder: its identifier, the URIs for the folder itself, its mails and its
 * removal, plus nested quota, attribute and subfolder records. Subfolders holds its own foldersURI
 * and a list of RestFolderResponse, so a folder tree is built by recursion through that type. The
 * nested classes are inner rather than static, so each of their instances belongs to an enclosing
 * RestFolderResponse.
 */
package com.meltarix.portal.network.responses;

import java.util.List;

public class RestFolderResponse {

    String folderIdentifier;

    String folderURI;

    String mailsURI;

    String removalUri;

    FolderQuota quota;

    FolderAttribute attribute;

    /**
     * Recursion down the tree stops where folders, or the folder list inside it, is null.
     */
    Subfolders folders;

    public String getFolderIdentifier() {
        return folderIdentifier;
    }

    public void setFolderIdentifier(String folderIdentifier) {
        this.folderIdentifier = folderIdentifier;
    }

    public String getFolderURI() {
        return folderURI;
    }

    public void setFolderURI(String folderURI) {
        this.folderURI = folderURI;
    }

    public String getMailsURI() {
        return mailsURI;
    }

    public void setMailsURI(String mailsURI) {
        this.mailsURI = mailsURI;
    }

    public String getRemovalUri() {
        return removalUri;
    }

    public void setRemovalUri(String removalUri) {
        this.removalUri = removalUri;
    }

    public FolderQuota getQuota() {
        return quota;
    }

    public void setQuota(FolderQuota quota) {
        this.quota = quota;
    }

    public FolderAttribute getAttribute() {
        return attribute;
    }

    public void setAttribute(FolderAttribute attribute) {
        this.attribute = attribute;
    }

    public Subfolders getFolders() {
        return folders;
    }

    public void setFolders(Subfolders folders) {
        this.folders = folders;
    }

    /**
     * Has the same shape as RestFolderListResponse, one level down the tree.
     */
    public class Subfolders {
        String foldersURI;
        List<RestFolderResponse> folder;

        public String getFoldersURI() {
            return foldersURI;
        }

        public void setFoldersURI(String foldersURI) {
            this.foldersURI = foldersURI;
        }

        public List<RestFolderResponse> getFolder() {
            return folder;
        }

        public void setFolder(List<RestFolderResponse> folder) {
            this.folder = folder;
        }
    }

    /**
     * usedBytes is a long so that sizes beyond the int range fit, while the message counts are
     * ints.
     */
    public class FolderQuota {
        long usedBytes;

        int unreadMessages;

        int totalMessages;

        public long getUsedBytes() {
            return usedBytes;
        }

        public void setUsedBytes(long usedBytes) {
            this.usedBytes = usedBytes;
        }

        public int getUnreadMessages() {
            return unreadMessages;
        }

        public void setUnreadMessages(int unreadMessages) {
            this.unreadMessages = unreadMessages;
        }

        public int getTotalMessages() {
            return totalMessages;
        }

        public void setTotalMessages(int totalMessages) {
            this.totalMessages = totalMessages;
        }
    }

    public class FolderAttribute {
        String folderName;

        String folderFullname;

        String folderType;

        /**
         * The array is stored and returned as given, with no copy, so changes made through either
         * reference are shared.
         */
        String[] flags;

        /**
         * These primitive booleans stay false when never set.
         */
        boolean systemFolder;

        boolean pop3Include;

        public String getFolderName() {
            return folderName;
        }

        public void setFolderName(String folderName) {
            this.folderName = folderName;
        }

        public String getFolderFullname() {
            return folderFullname;
        }

        public void setFolderFullname(String folderFullname) {
            this.folderFullname = folderFullname;
        }

        public String getFolderType() {
            return folderType;
        }

        public void setFolderType(String folderType) {
            this.folderType = folderType;
        }

        public String[] getFlags() {
            return flags;
        }

        public void setFlags(String[] flags) {
            this.flags = flags;
        }

        public boolean isSystemFolder() {
            return systemFolder;
        }

        public void setSystemFolder(boolean systemFolder) {
            this.systemFolder = systemFolder;
        }

        public boolean isPop3Include() {
            return pop3Include;
        }

        public void setPop3Include(boolean pop3Include) {
            this.pop3Include = pop3Include;
        }
    }
}
