/*
 * Carries a keyblock: its fixed ID, a growing list of per-recipient Key entries and a settable
 * sender JID. addKey appends keys in call order and does not check for duplicates.
 */
package com.meltarix.portal.mobilemessenger.protocol;

import java.util.ArrayList;
import java.util.List;

public class KeyblockTO {

    public final String id;
    public final List<Key> keys;

    public String senderJid;

    public KeyblockTO(String keyblockId) {
        this.id = keyblockId;
        this.keys = new ArrayList<>();
    }

    public void addKey(Key key) {
        keys.add(key);
    }

    public static class Key {

        public String ciphertext;
        public String iv;
        public String mac;
        public String senderKeyId;
        public String receiverKeyId;
        public String receiverJid;
    }
}
