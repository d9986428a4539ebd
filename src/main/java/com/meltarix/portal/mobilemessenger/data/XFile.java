/*
 * Holds one file attached to a message: its ids, local path, an encrypted upload copy with IV and
 * MAC, sizes, chunking progress, server reference and store ids, and a type of thumbnail or
 * original. Stored fields come in through the full constructor or setters, while downloadUrl,
 * chunked and encryptedFileType are set only by setters. toUpload is true while either referenceId
 * or storeId is missing. The encrypted upload data counts as complete only when all four of its
 * parts are set, and clearEncryptedUploadData resets those four together.
 */
package com.meltarix.portal.mobilemessenger.data;

import com.meltarix.portal.mobilemessenger.crypto.EncryptionResult;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public class XFile {
    /**
     * Each constant carries an int code and a string name, and both lookups scan values() for a
     * match and fall back to UNKNOWN.
     */
    public enum FileType {
        UNKNOWN (0, "unknown"),
        THUMBNAIL (1, "thumbnail"),
        ORIGINAL (2, "original");

        private final int value;
        private final String stringValue;

        FileType(int value, String string) {
            this.value = value;
            this.stringValue = string;
        }

        public int getValue() {
            return value;
        }

        public String getString() {
            return stringValue;
        }

        /**
         * Any code other than 1 or 2 yields UNKNOWN: 5 gives UNKNOWN, and so does 0, because
         * UNKNOWN itself has code 0.
         */
        public static FileType fromInteger(int x) {
            for (FileType ft : FileType.values()) {
                if (ft.getValue() == x) {
                    return ft;
                }
            }
            return UNKNOWN;
        }

        /**
         * Matching is exact and case-sensitive, so "thumbnail" gives THUMBNAIL but "Thumbnail"
         * gives UNKNOWN. A null argument also gives UNKNOWN, because every constant's string is
         * non-null and equals(null) is false.
         */
        public static FileType fromString(String string) {
            for (FileType ft : FileType.values()) {
                if (ft.getString().equals(string)) {
                    return ft;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Boxed so it can be null, and equals treats two null ids as equal.
     */
    private Long id;
    private long messageId;
    private String fileId;
    private String uploadUrl;
    private String localFile;
    private String encryptedUploadFile;
    /**
     * The IV and MAC arrays are kept and returned by reference with no copy, so a caller that
     * changes an array it passed in or got back changes this record.
     */
    private byte[] encryptedUploadFileIv;
    private byte[] encryptedUploadFileMac;
    private Long totalSizeEncrypted;
    private Long totalSizeDecrypted;
    private String referenceId;
    private String storeId;
    private FileType type;
    private Long typeEncryptedDataId;
    /**
     * Written by two setters, one taking Long and one taking long, and both store into this same
     * boxed field.
     */
    private Long chunkSize;
    private Integer uploadedChunks;
    private byte[] keyblockId;
    private Long dateStored;

    // helper fields
    private URL downloadUrl;
    private boolean chunked;
    /**
     * Belongs with encryptedUploadFile, its IV and its MAC: it is cleared along with them and must
     * be set for hasCompleteEncryptedUploadData to be true.
     */
    private EncryptionResult encryptedFileType;

    public XFile() {
    }

    public XFile(Long id) {
        this.id = id;
    }

    /**
     * Arguments follow the field order above. downloadUrl, chunked and encryptedFileType are not
     * taken here, so they start as null, false and null.
     */
    public XFile(Long id, long messageId, String fileId, String uploadUrl, String localFile, String encryptedUploadFile, byte[] encryptedUploadFileIv, byte[] encryptedUploadFileMac, Long totalSizeEncrypted, Long totalSizeDecrypted, String referenceId, String storeId, FileType type, Long typeEncryptedDataId, Long chunkSize, Integer uploadedChunks, byte[] keyblockId, Long dateStored) {
        this.id = id;
        this.messageId = messageId;
        this.fileId = fileId;
        this.uploadUrl = uploadUrl;
        this.localFile = localFile;
        this.encryptedUploadFile = encryptedUploadFile;
        this.encryptedUploadFileIv = encryptedUploadFileIv;
        this.encryptedUploadFileMac = encryptedUploadFileMac;
        this.totalSizeEncrypted = totalSizeEncrypted;
        this.totalSizeDecrypted = totalSizeDecrypted;
        this.referenceId = referenceId;
        this.storeId = storeId;
        this.type = type;
        this.typeEncryptedDataId = typeEncryptedDataId;
        this.chunkSize = chunkSize;
        this.uploadedChunks = uploadedChunks;
        this.keyblockId = keyblockId;
        this.dateStored = dateStored;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public String getLocalFile() {
        return localFile;
    }

    public void setLocalFile(String localFile) {
        this.localFile = localFile;
    }

    public String getEncryptedUploadFile() {
        return encryptedUploadFile;
    }

    public void setEncryptedUploadFile(String encryptedUploadFile) {
        this.encryptedUploadFile = encryptedUploadFile;
    }

    public byte[] getEncryptedUploadFileIv() {
        return encryptedUploadFileIv;
    }

    public void setEncryptedUploadFileIv(byte[] encryptedUploadFileIv) {
        this.encryptedUploadFileIv = encryptedUploadFileIv;
    }

    public byte[] getEncryptedUploadFileMac() {
        return encryptedUploadFileMac;
    }

    public void setEncryptedUploadFileMac(byte[] encryptedUploadFileMac) {
        this.encryptedUploadFileMac = encryptedUploadFileMac;
    }

    public Long getTotalSizeEncrypted() {
        return totalSizeEncrypted;
    }

    public void setTotalSizeEncrypted(Long totalSizeEncrypted) {
        this.totalSizeEncrypted = totalSizeEncrypted;
    }

    public Long getTotalSizeDecrypted() {
        return totalSizeDecrypted;
    }

    public void setTotalSizeDecrypted(Long totalSizeDecrypted) {
        this.totalSizeDecrypted = totalSizeDecrypted;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public FileType getType() {
        return type;
    }

    public void setType(FileType type) {
        this.type = type;
    }

    public Long getTypeEncryptedDataId() {
        return typeEncryptedDataId;
    }

    public void setTypeEncryptedDataId(Long typeEncryptedDataId) {
        this.typeEncryptedDataId = typeEncryptedDataId;
    }

    public Long getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(Long chunkSize) {
        this.chunkSize = chunkSize;
    }

    public Integer getUploadedChunks() {
        return uploadedChunks;
    }

    public void setUploadedChunks(Integer uploadedChunks) {
        this.uploadedChunks = uploadedChunks;
    }

    public byte[] getKeyblockId() {
        return keyblockId;
    }

    public void setKeyblockId(byte[] keyblockId) {
        this.keyblockId = keyblockId;
    }

    public Long getDateStored() {
        return dateStored;
    }

    public void setDateStored(Long dateStored) {
        this.dateStored = dateStored;
    }

    /**
     * True when either id is missing. For example, referenceId "r1" with a null storeId gives
     * true, and only when both are non-null does it give false.
     */
    public boolean toUpload() {
        return referenceId == null || storeId == null;
    }

    /**
     * Returns the first file in list order whose type is the same constant, or null for an empty
     * list or no match. A null expectedType matches the first file whose type is null, and a null
     * list throws NullPointerException from the for-each loop.
     */
    public static XFile findFileWithType(List<XFile> files, FileType expectedType) {
        for (XFile xFile : files) {
            if (xFile.getType() == expectedType) {
                return xFile;
            }
        }
        return null;
    }

    public URL getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(URL downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /**
     * A call with a primitive long picks this overload, and a Long argument picks the boxed one,
     * but both end in the same field.
     */
    public void setChunkSize(long chunkSize) {
        this.chunkSize = chunkSize;
    }

    public boolean getChunked() {
        return chunked;
    }

    public void setChunked(boolean chunked) {
        this.chunked = chunked;
    }

    /**
     * Resets the four parts together so hasCompleteEncryptedUploadData turns false. localFile and
     * totalSizeEncrypted are left as they are.
     */
    public void clearEncryptedUploadData() {
        encryptedUploadFile = null;
        encryptedUploadFileIv = null;
        encryptedUploadFileMac = null;
        encryptedFileType = null;
    }

    /**
     * Needs all four parts. If any one is null, such as a set file and IV with a null MAC, the
     * result is false.
     */
    public boolean hasCompleteEncryptedUploadData() {
        return encryptedUploadFile != null && encryptedUploadFileIv != null
            && encryptedUploadFileMac != null && encryptedFileType != null;
    }

    /**
     * Returns null when no path is set or when the path does not name a regular file, since
     * File.isFile is false for a directory and for a missing path.
     */
    @Nullable
    public File getLocalFileIfExists() {
        if (localFile == null) {
            return null;
        }
        File file = new File(localFile);
        return file.isFile() ? file : null;
    }

    public EncryptionResult getEncryptedFileType() {
        return encryptedFileType;
    }

    public void setEncryptedFileType(EncryptionResult encryptedFileType) {
        this.encryptedFileType = encryptedFileType;
    }

    /**
     * Arrays are compared by content through Arrays.equals, the type enum by identity, and the
     * other objects with null-safe equals. totalSizeDecrypted, typeEncryptedDataId, keyblockId and
     * dateStored are not compared, so two records that differ only in those are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof XFile)) {
            return false;
        }
        XFile xFile = (XFile) o;
        return messageId == xFile.messageId && chunked == xFile.chunked
            && !(id != null ? !id.equals(xFile.id) : xFile.id != null)
            && !(fileId != null ? !fileId.equals(xFile.fileId) : xFile.fileId != null)
            && !(uploadUrl != null ? !uploadUrl.equals(xFile.uploadUrl) : xFile.uploadUrl != null)
            && !(localFile != null ? !localFile.equals(xFile.localFile) : xFile.localFile != null)
            && !(encryptedUploadFile != null ? !encryptedUploadFile.equals(xFile.encryptedUploadFile) : xFile.encryptedUploadFile != null)
            && Arrays.equals(encryptedUploadFileIv, xFile.encryptedUploadFileIv)
            && Arrays.equals(encryptedUploadFileMac, xFile.encryptedUploadFileMac)
            && !(totalSizeEncrypted != null ? !totalSizeEncrypted.equals(xFile.totalSizeEncrypted) : xFile.totalSizeEncrypted != null)
            && !(referenceId != null ? !referenceId.equals(xFile.referenceId) : xFile.referenceId != null)
            && !(storeId != null ? !storeId.equals(xFile.storeId) : xFile.storeId != null)
            && type == xFile.type
            && !(chunkSize != null ? !chunkSize.equals(xFile.chunkSize) : xFile.chunkSize != null)
            && !(uploadedChunks != null ? !uploadedChunks.equals(xFile.uploadedChunks) : xFile.uploadedChunks != null)
            && !(downloadUrl != null ? !downloadUrl.equals(xFile.downloadUrl) : xFile.downloadUrl != null)
            && !(encryptedFileType != null ? !encryptedFileType.equals(xFile.encryptedFileType) : xFile.encryptedFileType != null);
    }

    /**
     * Combines the same fields that equals compares, multiplying by 31 at each step, so equal
     * records get equal hashes. messageId is folded to an int by XOR of its high and low 32 bits:
     * 1 gives 1, and 2^32 also gives 1.
     */
    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (int) (messageId ^ (messageId >>> 32));
        result = 31 * result + (fileId != null ? fileId.hashCode() : 0);
        result = 31 * result + (uploadUrl != null ? uploadUrl.hashCode() : 0);
        result = 31 * result + (localFile != null ? localFile.hashCode() : 0);
        result = 31 * result + (encryptedUploadFile != null ? encryptedUploadFile.hashCode() : 0);
        result = 31 * result + (encryptedUploadFileIv != null ? Arrays.hashCode(encryptedUploadFileIv) : 0);
        result = 31 * result + (encryptedUploadFileMac != null ? Arrays.hashCode(encryptedUploadFileMac) : 0);
        result = 31 * result + (totalSizeEncrypted != null ? totalSizeEncrypted.hashCode() : 0);
        result = 31 * result + (referenceId != null ? referenceId.hashCode() : 0);
        result = 31 * result + (storeId != null ? storeId.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (chunkSize != null ? chunkSize.hashCode() : 0);
        result = 31 * result + (uploadedChunks != null ? uploadedChunks.hashCode() : 0);
        result = 31 * result + (downloadUrl != null ? downloadUrl.hashCode() : 0);
        result = 31 * result + (chunked ? 1 : 0);
        result = 31 * result + (encryptedFileType != null ? encryptedFileType.hashCode() : 0);
        return result;
    }
}
