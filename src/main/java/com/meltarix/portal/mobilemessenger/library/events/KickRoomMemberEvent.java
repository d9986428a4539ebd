/*
 * Immutable event naming a room member, by JID and name, who is to be kicked.
 */
package com.meltarix.portal.mobilemessenger.library.events;

public class KickRoomMemberEvent {
    public final String memberJid;
    public final String memberName;

    public KickRoomMemberEvent(String memberJid, String memberName) {
        this.memberJid = memberJid;
        this.memberName = memberName;
    }
}
