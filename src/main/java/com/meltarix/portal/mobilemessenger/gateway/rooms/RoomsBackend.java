/*
 * Runs MUC light group-room operations over the Smack XMPP connection inherited from
 * XMPPGenericBackend. Each operation first resolves a MultiUserChat through getMultiUserChat,
 * which throws NoConnectionException when there is no connection and expands a short room id to a
 * full JID. It then performs one or two Smack requests and rethrows Smack's checked errors as
 * IOException. sendMessage is the exception: it reports a lost connection as
 * NoConnectionException. Naming a room means submitting a configuration form, so creating and
 * renaming send the same request. Incoming group messages are handed on to the protocol's
 * XMPPStateMachine.
 */
package com.meltarix.portal.mobilemessenger.gateway.rooms;

import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.gateway.NoConnectionException;
import com.meltarix.portal.mobilemessenger.protocol.Protocol;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.XMPPGenericBackend;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.XMPPStateMachine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.jivesoftware.smackx.xdata.packet.DataForm;

public class RoomsBackend extends XMPPGenericBackend {

    /**
     * This is the service subdomain for rooms. It is used to build full room JIDs and, by
     * substring match, to recognise JIDs that are already full.
     */
    public static final String DOMAIN = "muc_light";

    public static final String CONFIG_FIELD_VALUE = "http://jabber.org/protocol/muc#roomconfig";
    public static final String VAR_ROOM_NAME = "roomname";

    public RoomsBackend(Protocol protocol) {
        super(protocol);
    }

    /**
     * Casts protocol to XMPPStateMachine, so with any other Protocol type this call throws
     * ClassCastException.
     */
    void receivedGroupChatMessage(ChatMessage msg) {
        ((XMPPStateMachine)protocol).receivedGroupChatMessage(msg);
    }

    String createRoom(@Nonnull String roomJid, @Nullable String roomName) throws IOException {
        MultiUserChat muc = getMultiUserChat(roomJid);
        try {
            muc.sendConfigurationForm(createRoomConfigurationForm(roomName));
            // Returns the full JID even when a short id was given, which is a form the other
            // methods here also accept.
            return createFullRoomJid(roomJid);
        } catch (XMPPException.XMPPErrorException | SmackException e) {
            throw new IOException(e);
        }
    }

    private MultiUserChat getMultiUserChat(String roomJid) throws NoConnectionException {
        XMPPConnection connection = getConnection();
        if (connection == null)
            throw new NoConnectionException();
        // Smack keeps one manager per connection, so repeated lookups reuse it.
        MultiUserChatManager multiUserChatManager = MultiUserChatManager.getInstanceFor(connection);
        return multiUserChatManager.getMultiUserChat(createFullRoomJid(roomJid));
    }

    // a short room id gets the MUC light service domain appended, a full room jid is used as is
    private String createFullRoomJid(String roomJid){
        return !roomJid.contains(DOMAIN)? String.format("%s@%s.%s",roomJid,DOMAIN,getConnection().getServiceName()) : roomJid;
    }

    private Form createRoomConfigurationForm(String roomName) {
        Form configurationForm = new Form(DataForm.Type.submit);

        // The FORM_TYPE field carrying the muc#roomconfig namespace marks the submitted form as a
        // room configuration form.
        FormField formTypeField = new FormField(FormField.FORM_TYPE);
        formTypeField.addValue(RoomsBackend.CONFIG_FIELD_VALUE);
        configurationForm.addField(formTypeField);

        FormField roomNameFormField = new FormField(VAR_ROOM_NAME);
        // A null name is sent as an empty value rather than dropping the field, so the roomname
        // field is always present in the form.
        if (roomName == null) {
            roomNameFormField.addValue("");
        } else {
            roomNameFormField.addValue(roomName);
        }
        configurationForm.addField(roomNameFormField);
        return configurationForm;
    }

    @Nullable
    String getRoomName(@Nonnull String roomJid) throws IOException {
        MultiUserChat muc = getMultiUserChat(roomJid);
        try {
            FormField nameField = muc.getConfigurationForm().getField(VAR_ROOM_NAME);
            // Only the first value of the roomname field is returned, even if the server supplies
            // several.
            return nameField.getValues().get(0);
        } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException e) {
            throw new IOException(e);
        }
    }

    void changeRoomName(@Nonnull String roomJid, @Nullable String roomName) throws IOException {
        // Renaming reuses createRoom because both just submit the configuration form. The full JID
        // it returns is discarded here.
        createRoom(roomJid, roomName);
    }

    void addMembersToRoom(@Nonnull String roomJid, @Nonnull List<String> members) throws IOException {
        MultiUserChat muc = getMultiUserChat(roomJid);
        try {
            muc.grantMembership(members);
        } catch (SmackException.NotConnectedException | XMPPException.XMPPErrorException | SmackException.NoResponseException e) {
            throw new IOException(e);
        }
    }

    @Nonnull
    List<String> getRoomMembers(@Nonnull String roomJid) throws IOException {
        MultiUserChat muc = getMultiUserChat(roomJid);
        List<String> memberList = new ArrayList<>();
        try {
            // Owners are fetched and listed first, then members, in two separate requests. Nothing
            // removes duplicates, so a JID returned by both appears twice.
            List<Affiliate> ownerList = muc.getOwners();
            for (Affiliate owner : ownerList) {
                memberList.add(owner.getJid());
            }
            List<Affiliate> affiliateList = muc.getMembers();
            for (Affiliate member : affiliateList) {
                memberList.add(member.getJid());
            }
            return memberList;
        } catch (SmackException.NoResponseException | SmackException.NotConnectedException | XMPPException.XMPPErrorException e) {
            throw new IOException(e);
        }
    }

    void removeRoomMembers(@Nonnull String roomJid, @Nonnull List<String> users) throws IOException {
        MultiUserChat muc = getMultiUserChat(roomJid);
        try {
            muc.revokeMembership(users);
        } catch (SmackException.NotConnectedException | XMPPException.XMPPErrorException | SmackException.NoResponseException e) {
            throw new IOException(e);
        }
    }

    void leaveRoom(@Nonnull String roomJid) throws IOException {
        // Leaving is done by revoking the current user's own membership, identified by getUserId.
        removeRoomMembers(roomJid, Collections.singletonList(getUserId()));
    }

    void sendMessage(@Nonnull String roomJid, @Nonnull Message message) throws NoConnectionException {
        MultiUserChat muc = getMultiUserChat(roomJid);
        try {
            // A lost connection is reported as NoConnectionException, the same type
            // getMultiUserChat throws when there is no connection at all.
            muc.sendMessage(message);
        } catch (SmackException.NotConnectedException e) {
            throw new NoConnectionException(e);
        }
    }
}
