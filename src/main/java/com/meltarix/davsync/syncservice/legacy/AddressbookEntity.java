/*
 * Represents one CardDAV address book on a server and fetches what changed there since a given
 * sync token. changeSet sends one authenticated sync-collection request and returns a change set
 * wrapping the streamed multistatus reply.
 */
package com.meltarix.davsync.syncservice.legacy;

import com.meltarix.davsync.davclient.DavProperties;
import com.meltarix.davsync.davclient.http.requests.SyncCollectionRequest;
import com.meltarix.davsync.davclient.model.webdav.ArrayPropTypes;
import com.meltarix.davsync.davclient.model.webdav.SyncLevel;
import com.meltarix.davsync.davclient.model.webdav.SyncMultistatusReader;

import java.io.IOException;
import java.net.URI;

import org.dmfs.httpclient.HttpRequestExecutor;
import org.dmfs.httpclient.exceptions.ProtocolError;
import org.dmfs.httpclient.exceptions.ProtocolException;

public final class AddressbookEntity
{
    private final HttpRequestExecutor requestExecutor;
    private final OAuth2RequestAuthenticator requestAuthenticator;
    private final URI addressbookUri;

    public AddressbookEntity(HttpRequestExecutor requestExecutor,
                             OAuth2RequestAuthenticator requestAuthenticator,
                             URI addressbookUri)
    {
        this.requestExecutor = requestExecutor;
        this.requestAuthenticator = requestAuthenticator;
        this.addressbookUri = addressbookUri;
    }

    public AddressbookChangeSet changeSet(String syncToken) throws ProtocolException, ProtocolError, IOException
    {
        // Asks for each member's ETag and address data, one level deep; the token limits the reply
        // to changes after that state.
        SyncCollectionRequest request = new SyncCollectionRequest(new ArrayPropTypes(DavProperties.GETETAG, DavProperties.ADDRESS_DATA), SyncLevel.ONE, syncToken);
        // The authenticator decorates the request before it runs; the result is a reader over the
        // reply, not a parsed list.
        SyncMultistatusReader multistatusReader = requestExecutor.execute(addressbookUri, requestAuthenticator.authenticate(request));

        // With no entries, only the new token is kept; otherwise the reader itself is wrapped, so
        // entries are parsed lazily while iterating.
        if (!multistatusReader.hasNext()) {
            return new EmptyAddressbookChangeSet(multistatusReader.syncToken());
        } else {
            return new CardDavAddressbookChangeSet(multistatusReader);
        }
    }

}
