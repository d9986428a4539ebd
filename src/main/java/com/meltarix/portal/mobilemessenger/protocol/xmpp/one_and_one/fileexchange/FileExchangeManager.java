/*
 * Asks the server's file-exchange service for upload or download URLs for a list of files, using
 * XMPP IQ queries and blocking until the reply arrives. A static block registers the parsers for
 * both reply types once, when the class is loaded, so they are in place before any request is
 * sent. Each request method builds its query addressed to the connection's service name, sends it
 * through a collector and waits for the matching result.
 */
package com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.fileexchange;

import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.fileexchange.packet.DownloadUrlsIQ;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.fileexchange.packet.DownloadUrlsResultIQ;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.fileexchange.packet.UploadUrlsIQ;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.fileexchange.packet.UploadUrlsResultIQ;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.fileexchange.provider.DownloadUrlsIQProvider;
import com.meltarix.portal.mobilemessenger.protocol.xmpp.one_and_one.fileexchange.provider.UploadUrlsIQProvider;

import java.util.List;

import org.jivesoftware.smack.Manager;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.ProviderManager;

@Deprecated
public class FileExchangeManager extends Manager {

    static {
        // Registration goes to the global ProviderManager rather than a single connection, so
        // "upload" and "download" elements in this namespace are parsed by these providers on
        // every connection.
        ProviderManager.addIQProvider("upload", "urn:1and1:xmpp:fileexchange", new UploadUrlsIQProvider());
        ProviderManager.addIQProvider("download", "urn:1and1:xmpp:fileexchange", new DownloadUrlsIQProvider());
    }

    public FileExchangeManager(XMPPConnection xmppConnection) {
        super(xmppConnection);
    }

    public UploadUrlsResultIQ requestUploadUrls(List<XFile> files, String from) throws
            SmackException, XMPPException {
        final IQ uploadUrlsRequest = new UploadUrlsIQ(files, from, connection().getServiceName());
        final PacketCollector packetCollector = connection().createPacketCollectorAndSend(uploadUrlsRequest);
        // Waits up to the connection's reply timeout; Smack throws if no reply arrives in time or
        // if the server answers with an error IQ, so any value returned is a result. The cast
        // relies on the registered provider having produced an UploadUrlsResultIQ.
        final IQ result = packetCollector.nextResultOrThrow(connection().getPacketReplyTimeout());
        return (UploadUrlsResultIQ) result;
    }

    public DownloadUrlsResultIQ requestDownloadUrls(List<XFile> files, String from) throws
            SmackException, XMPPException {
        final IQ downloadUrlsRequest = new DownloadUrlsIQ(files, from, connection().getServiceName());
        final PacketCollector packetCollector = connection().createPacketCollectorAndSend(downloadUrlsRequest);
        // Same wait and error handling as the upload request; the cast relies on the download
        // provider's result type.
        final IQ result = packetCollector.nextResultOrThrow(connection().getPacketReplyTimeout());
        return (DownloadUrlsResultIQ) result;
    }
}
