/*
 * Change set with no entries, used when the sync reply lists nothing; it only keeps the server's
 * new sync token. Iteration ends at once, and changeToken returns the stored token unchanged.
 */
package com.meltarix.davsync.syncservice.legacy;

import com.meltarix.davsync.syncservice.legacy.data.Contact;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;

import org.dmfs.httpclient.exceptions.ProtocolException;

public final class EmptyAddressbookChangeSet implements AddressbookChangeSet
{
    private final String syncToken;

    public EmptyAddressbookChangeSet(String syncToken)
    {
        this.syncToken = syncToken;
    }

    @Override
    public Iterator<ChangeSet<Contact>> iterator()
    {
        return Collections.<ChangeSet<Contact>>emptyList().iterator();
    }

    @Override
    public String changeToken() throws IOException, ProtocolException
    {
        return syncToken;
    }
}
