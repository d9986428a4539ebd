/*
 * Checks the custom XMPP packets in two directions. One test serialises request IQs and a message
 * extension and looks for exact XML fragments, with attributes in single quotes as the serialiser
 * emits them. The other parses sample server stanzas with PacketParserUtils and checks the typed
 * fields read from them. The casts in the parsing test rely on the providers registered once for
 * the class before any test runs.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.protocol.MessageCategory;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.XMPPMessageParser;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.XMPPStateMachine;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.agenda.packet.GetBuddies;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.fileexchange.packet.DownloadUrlsIQ;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.fileexchange.packet.DownloadUrlsResultIQ;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.fileexchange.packet.UploadUrlsIQ;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.fileexchange.packet.UploadUrlsResultIQ;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.invite.packet.ErrorUserRegisteredExtension;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.invite.packet.InviteIQ;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.invite.packet.RegisterSmsIQ;

import java.util.Collections;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OneAndOnePacketsTest {

    @BeforeClass
    public static void registerProviders() {
        // Runs once before both tests. Without this setup, parseStanza would not return the
        // UploadUrlsResultIQ, DownloadUrlsResultIQ and extension types the casts below expect.
        XMPPStateMachine.prepare();
    }

    @Test
    public void requestsSerialiseToTheElementsTheServerReads() {
        // With false the buddies query asks for both version and buddies; with true it asks only
        // for the version.
        assertTrue(new GetBuddies(false).toXML().toString()
                .contains("<query xmlns='urn:1and1:xmpp:buddies'><version/><buddies/></query>"));
        assertTrue(new GetBuddies(true).toXML().toString().contains("<query xmlns='urn:1and1:xmpp:buddies'><version/></query>"));
        assertTrue(new InviteIQ("+491701234567", "Join me").toXML().toString()
                .contains("<invite xmlns='urn:1and1:xmpp:sms'><phone>+491701234567</phone><text>Join me</text></invite>"));
        // Registration is a set IQ carrying an empty register element in the sms namespace.
        assertTrue(new RegisterSmsIQ().toXML().toString().contains("type='set'><register xmlns='urn:1and1:xmpp:sms'/>"));

        // A single file serves both requests: the upload writes its id and encrypted size (10
        // becomes size='10'), while the download writes its store and reference ids.
        XFile file = new XFile();
        file.setFileId("f1");
        file.setTotalSizeEncrypted(10L);
        file.setStoreId("s1");
        file.setReferenceId("r1");
        String upload = new UploadUrlsIQ(Collections.singletonList(file), "alice@localhost", "localhost").toXML().toString();
        // The first argument is the serialised XML, so a failing check prints what was actually
        // produced.
        assertTrue(upload, upload.contains("to='localhost'") && upload.contains("type='get'")
                && upload.contains("<upload xmlns='urn:1and1:xmpp:fileexchange' jid='alice@localhost'><file id='f1' size='10'/></upload>"));
        assertTrue(new DownloadUrlsIQ(Collections.singletonList(file), "bob@localhost", "localhost").toXML().toString()
                .contains("<download xmlns='urn:1and1:xmpp:fileexchange' jid='bob@localhost'><file store='s1' ref='r1'/></download>"));

        Message keyblock = new Message("bob@localhost");
        // An outgoing message with the no-push extension serialises it as an empty element in the
        // push namespace.
        keyblock.addExtension(new NoPushExtension());
        assertTrue(keyblock.toXML().toString().contains("<no-push xmlns='urn:1and1:xmpp:push'/>"));
    }

    @Test
    public void providersParseTheServersAnswers() throws Exception {
        // The chunked and chunksize attributes of the file element become getChunked() true and
        // getChunkSize() 65536 as a Long.
        UploadUrlsResultIQ upload = (UploadUrlsResultIQ) PacketParserUtils.parseStanza("<iq type='result' id='u1' from='localhost'>"
                + "<upload xmlns='urn:1and1:xmpp:fileexchange'><file id='f1' url='http://localhost:8080/files/t1'"
                + " chunked='true' chunksize='65536'/></upload></iq>");
        XFile uploadFile = upload.getFiles().get(0);
        assertEquals("f1", uploadFile.getFileId());
        assertEquals("http://localhost:8080/files/t1", uploadFile.getUploadUrl());
        assertTrue(uploadFile.getChunked());
        assertEquals(Long.valueOf(65536), uploadFile.getChunkSize());

        DownloadUrlsResultIQ download = (DownloadUrlsResultIQ) PacketParserUtils.parseStanza("<iq type='result' id='d1'>"
                + "<download xmlns='urn:1and1:xmpp:fileexchange'><file store='s1' ref='r1' url='http://localhost:8080/files/d1'/>"
                + "</download></iq>");
        // The download url is compared through toString(), since getDownloadUrl() does not return
        // a plain String.
        assertEquals("http://localhost:8080/files/d1", download.getFiles().get(0).getDownloadUrl().toString());

        // An archived message wraps a result element holding the query id and archive id, which in
        // turn forwards the original message with a delay stamp.
        Message archived = (Message) PacketParserUtils.parseStanza("<message to='alice@localhost'>"
                + "<result xmlns='urn:1and1:xmpp:mam' queryid='q1' id='arch1'><forwarded xmlns='urn:xmpp:forward:0'>"
                + "<delay xmlns='urn:xmpp:delay' stamp='2017-01-02T03:04:05.000Z'/>"
                + "<message from='bob@localhost/phone' to='alice@localhost' type='chat' id='m1'><body>x</body></message>"
                + "</forwarded></result></message>");
        ResultExtension result = (ResultExtension) archived.getExtension(ResultExtension.ELEMENT_NAME, ResultExtension.NAME_SPACE);
        assertEquals("q1", result.getQueryId());
        assertEquals("arch1", result.getArchiveId());
        assertEquals("m1", result.getMessage().getStanzaId());
        // getFrom() gives the inner forwarded message's sender, resource included, not an
        // attribute of the outer message.
        assertEquals("bob@localhost/phone", result.getFrom());
        // The delay stamp is read as UTC, giving 1483326245000 milliseconds since the epoch.
        assertEquals(1483326245000L, result.getTimestamp().getTime());

        // An error IQ whose error element also carries a user-jid extension in the sms namespace;
        // the provider exposes that jid as carol@localhost.
        IQ refused = (IQ) PacketParserUtils.parseStanza("<iq type='error' id='i1'><invite xmlns='urn:1and1:xmpp:sms'/>"
                + "<error type='cancel'><not-allowed xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/>"
                + "<user-jid xmlns='urn:1and1:xmpp:sms'>carol@localhost</user-jid></error></iq>");
        assertEquals("carol@localhost", ((ErrorUserRegisteredExtension) refused.getError()
                .getExtension("user-jid", "urn:1and1:xmpp:sms")).getJid());

        Message invitation = (Message) PacketParserUtils.parseStanza("<message type='chat' from='carol@localhost' id='s1'>"
                + "<body>Join me</body><sms xmlns='urn:1and1:xmpp:sms'/></message>");
        // probeCategory classifies a chat message carrying an empty sms element as an SMS
        // invitation.
        assertEquals(MessageCategory.SMS_INVITATION, XMPPMessageParser.probeCategory(invitation));
    }
}
