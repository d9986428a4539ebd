/*
 * Mutable record of a blocked JID with its row id; the id stays null until set, and nothing here
 * checks the JID's form.
 */
package com.meltarix.portal.mobilemessenger.data;

/**
 * A JID whose messages the user blocked.
 */
public class BlockedUser {

    private Long id;
    private String jid;

    public BlockedUser() {
    }

    public BlockedUser(Long id, String jid) {
        this.id = id;
        this.jid = jid;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }
}
