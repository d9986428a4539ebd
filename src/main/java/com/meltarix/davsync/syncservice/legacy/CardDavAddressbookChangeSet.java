/*
 * Turns each entry of a streamed sync-collection multistatus into a per-contact change set while
 * the iterator is walked. Status NONE becomes an update, 404 a deletion and 507 a no-op that also
 * flags the set as incomplete. Any other status throws IllegalStateException. All iterators and
 * changeToken share one reader, so a second iterator continues where the first stopped rather than
 * restarting.
 */
package com.meltarix.davsync.syncservice.legacy;

import com.meltarix.davsync.davclient.model.webdav.Response;
import com.meltarix.davsync.davclient.model.webdav.SyncMultistatusReader;
import com.meltarix.davsync.syncservice.legacy.data.Contact;

import java.io.IOException;
import java.util.Iterator;

import org.dmfs.httpclient.HttpStatus;
import org.dmfs.httpclient.exceptions.ProtocolException;

public final class CardDavAddressbookChangeSet implements AddressbookChangeSet
{
    private final SyncMultistatusReader multistatusReader;
    /**
     * Set to true once a 507 entry is seen, and never reset.
     */
    private boolean incomplete;

    public CardDavAddressbookChangeSet(SyncMultistatusReader multistatusReader)
    {
        this.multistatusReader = multistatusReader;
    }

    @Override
    public Iterator<ChangeSet<Contact>> iterator()
    {
        return new Iterator<ChangeSet<Contact>>() {
            @Override
            public boolean hasNext()
            {
                return multistatusReader.hasNext();
            }

            @Override
            public ChangeSet<Contact> next()
            {
                // Consumes one entry from the shared reader.
                Response response = multistatusReader.next();

                // An entry whose status equals HttpStatus.NONE is read as an updated contact
                // carrying its data.
                if (HttpStatus.NONE.equals(response.status())) {
                    return new UpdatedContactChangeSet(response);
                } else if (HttpStatus.NOT_FOUND.equals(response.status())) {
                    return new DeletedContactChangeSet(response.href());
                } else if (HttpStatus.INSUFFICIENT_STORAGE.equals(response.status())) {
                    // 507 marks the server's result as truncated, so the flag is set and a change
                    // that does nothing is returned.
                    CardDavAddressbookChangeSet.this.incomplete = true;
                    return new NoOpContactChangeSet();
                } else {
                    // For example, a 403 entry at /ab/x.vcf fails with "Response /ab/x.vcf has an
                    // unsupported state 403".
                    throw new IllegalStateException(String.format("Response %s has an unsupported state %d",
                            response.href().getPath(), response.status().statusCode()));
                }
            }

            @Override
            public void remove()
            {
                throw new UnsupportedOperationException("Remove not supported by this iterator");
            }
        };
    }

    @Override
    public String changeToken() throws IOException, ProtocolException
    {
        // Read from the same reader that the iterator consumes.
        return multistatusReader.syncToken();
    }
}
