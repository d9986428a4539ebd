package com.meltarix.davsync.syncservice.legacy;

import com.meltarix.davsync.syncservice.legacy.data.Contact;

import java.io.IOException;

import org.dmfs.httpclient.exceptions.ProtocolException;

/**
 * Contact changes from one sync report plus the token to store for the next sync.
 */
public interface AddressbookChangeSet extends Iterable<ChangeSet<Contact>>
{
    /**
     * Returns a token representing the current state of the server collection.
     *
     * @return The new change token for this collection.
     */
    String changeToken() throws IOException, ProtocolException;
}
