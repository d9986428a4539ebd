package com.meltarix.android.pgp.trinity.rest.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * This object represents the sync list that is downloaded by the user for synchronizing with its local key ring.
 * It merely represents the server sided list and does not ensure synchronized state between local and server sided key rings.
 * Should be used by clients in order to finish a sync request with checking their local key rings.
 */
public class TrinityPGPKeyRingSync {

    /**
     * Either map stays null when the JSON omits it, and callers must check for null before
     * iterating.
     */
    @SuppressWarnings("squid:S1948")
    @JsonProperty("insertedKeys")
    private Map<String, InsertedKey> insertedKeys;

    @SuppressWarnings("squid:S1948")
    @JsonProperty("deletedKeys")
    private Map<String, DeletedKey> deletedKeys;

    public Map<String, DeletedKey> getDeletedKeys() {
        return deletedKeys;
    }

    public void setDeletedKeys(Map<String, DeletedKey> deletedKeys) {
        this.deletedKeys = deletedKeys;
    }

    public Map<String, InsertedKey> getInsertedKeys() {
        return insertedKeys;
    }

    public void setInsertedKeys(Map<String, InsertedKey> insertedKeys) {
        this.insertedKeys = insertedKeys;
    }

    /**
     * Equality compares both maps by content; a null map equals only another null map, not an
     * empty one.
     */
    @SuppressWarnings("squid:S1201")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TrinityPGPKeyRingSync)) return false;

        TrinityPGPKeyRingSync that = (TrinityPGPKeyRingSync) o;

        if (insertedKeys != null ? !insertedKeys.equals(that.insertedKeys) : that.insertedKeys != null) return false;
        return !(deletedKeys != null ? !deletedKeys.equals(that.deletedKeys) : that.deletedKeys != null);

    }

    @Override
    public int hashCode() {
        // A null map contributes 0, the same as an empty map, so null and empty hash alike while
        // not being equal.
        int result = insertedKeys != null ? insertedKeys.hashCode() : 0;
        result = 31 * result + (deletedKeys != null ? deletedKeys.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "TrinityPGPKeyRingSync{" +
                "insertedKeys=" + insertedKeys +
                ", deletedKeys=" + deletedKeys +
                '}';
    }

    /**
     * Represents one armored key block of the inserted key set of the key ring sync.
     */
    public static class InsertedKey {

        /**
         * The JSON field "armored" holds the key block text; "time" leaves timeStamp at 0 when
         * absent.
         */
        @JsonProperty("armored")
        private String armoredKeyBlock;

        @JsonProperty("time")
        private long timeStamp;

        public String getArmoredKeyBlock() {
            return armoredKeyBlock;
        }

        public void setArmoredKeyBlock(String armoredKeyBlock) {
            this.armoredKeyBlock = armoredKeyBlock;
        }

        public long getTimeStamp() {
            return timeStamp;
        }

        public void setTimeStamp(long timeStamp) {
            this.timeStamp = timeStamp;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof InsertedKey)) return false;

            InsertedKey that = (InsertedKey) o;

            if (timeStamp != that.timeStamp) return false;
            return !(armoredKeyBlock != null ? !armoredKeyBlock.equals(that.armoredKeyBlock) : that.armoredKeyBlock != null);

        }

        @Override
        public int hashCode() {
            int result = armoredKeyBlock != null ? armoredKeyBlock.hashCode() : 0;
            // Folds the 64-bit timestamp into an int as Long.hashCode does, e.g. 0x100000001 folds
            // to 0.
            result = 31 * result + (int) (timeStamp ^ (timeStamp >>> 32));
            return result;
        }

        @Override
        public String toString() {
            return "InsertedKey{" +
                    "armoredKeyBlock='" + armoredKeyBlock + '\'' +
                    ", timeStamp=" + timeStamp +
                    '}';
        }
    }

    /**
     * Represents one entry of the deleted key set of the key ring sync.
     */
    public static class DeletedKey {

        @JsonProperty("time")
        private long timeStamp;

        public long getTimeStamp() {
            return timeStamp;
        }

        public void setTimeStamp(long timeStamp) {
            this.timeStamp = timeStamp;
        }

        /**
         * A deleted entry carries only its time, so two entries with equal timestamps are equal
         * whichever map key holds them.
         */
        @SuppressWarnings("squid:S1201")
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof DeletedKey)) return false;

            DeletedKey that = (DeletedKey) o;

            return timeStamp == that.timeStamp;

        }

        @Override
        public int hashCode() {
            return (int) (timeStamp ^ (timeStamp >>> 32));
        }


        @Override
        public String toString() {
            return "DeletedKey{" +
                    "timeStamp=" + timeStamp +
                    '}';
        }
    }
}
