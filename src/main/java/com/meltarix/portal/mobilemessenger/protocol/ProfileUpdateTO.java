/*
 * Describes a profile change for the current user, covering picture, status and nickname, each
 * with a flag saying whether that field should change. Values are written only through
 * UpdateBuilder, which edits one instance in place and hands that same instance back from build. A
 * set flag with a null value means the field is cleared, so readers must check the flag before the
 * value.
 */
package com.meltarix.portal.mobilemessenger.protocol;

import com.meltarix.portal.mobilemessenger.util.StringUtils;

public class ProfileUpdateTO {

    private final String currentUserJid;
    private boolean isPictureNeedUpdate;
    private boolean isStatusNeedUpdate;
    private boolean isNicknameNeedUpdate;
    private String encodedPicture;
    private String status;
    private String nickname;

    public ProfileUpdateTO(String currentUserJid) {
        this.currentUserJid = currentUserJid;
    }

    public String getCurrentUserJid() {
        return currentUserJid;
    }

    public String getEncodedPicture() {
        return encodedPicture;
    }

    /**
     * Decodes the stored Base64 text on every call; with no picture, e.g. after clearPicture, it
     * returns an empty array rather than null.
     */
    public byte[] getPicture() {
        return (encodedPicture == null ? new byte[0] : StringUtils.decodeBase64(encodedPicture));
    }

    public String getStatus() {
        return status;
    }

    public String getNickname() {
        return nickname;
    }

    public boolean isPictureNeedUpdate() {
        return isPictureNeedUpdate;
    }

    public boolean isStatusNeedUpdate() {
        return isStatusNeedUpdate;
    }

    public boolean isNicknameNeedUpdate() {
        return isNicknameNeedUpdate;
    }

    public static class UpdateBuilder {

        /**
         * This is the same object that build returns, so calling a builder method after build
         * still changes the built result.
         */
        ProfileUpdateTO updateTO;

        private UpdateBuilder(String currentUserJid) {
            updateTO = new ProfileUpdateTO(currentUserJid);
        }

        public static UpdateBuilder create(String currentUserJid) {
            return new UpdateBuilder(currentUserJid);
        }

        public UpdateBuilder updatePicture(byte[] picture) {
            // Stores the picture as Base64 text; passing null behaves exactly like clearPicture.
            updateTO.encodedPicture = (picture == null ? null : StringUtils.toBase64(picture));
            updateTO.isPictureNeedUpdate = true;
            return this;
        }

        public UpdateBuilder clearPicture() {
            updateTO.encodedPicture = null;
            updateTO.isPictureNeedUpdate = true;
            return this;
        }

        public UpdateBuilder updateStatus(String status) {
            updateTO.status = status;
            updateTO.isStatusNeedUpdate = true;
            return this;
        }

        public UpdateBuilder clearStatus() {
            updateTO.status = null;
            updateTO.isStatusNeedUpdate = true;
            return this;
        }

        public UpdateBuilder updateNickname(String nickname) {
            updateTO.nickname = nickname;
            updateTO.isNicknameNeedUpdate = true;
            return this;
        }

        public UpdateBuilder clearNickname() {
            updateTO.nickname = null;
            updateTO.isNicknameNeedUpdate = true;
            return this;
        }

        public ProfileUpdateTO build() {
            // Rejects a builder with no flag set: create(jid).build() throws, while
            // create(jid).clearStatus().build() succeeds with only the status flag true.
            if (!updateTO.isPictureNeedUpdate()
                    && !updateTO.isStatusNeedUpdate()
                    && !updateTO.isNicknameNeedUpdate()) {
                throw new IllegalStateException("Nothing set to update");
            }
            return updateTO;
        }
    }
}
