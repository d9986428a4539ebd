/*
 * Change set for a contact the server reports as gone; its id is the href's path, e.g.
 * /dav/ab/1.vcf.
 */
package com.meltarix.davsync.syncservice.legacy;

import com.meltarix.davsync.syncservice.legacy.data.Contact;

import java.net.URI;

public final class DeletedContactChangeSet implements ChangeSet<Contact>
{
    private final URI uri;

    public DeletedContactChangeSet(URI uri)
    {
        this.uri = uri;
    }

    @Override
    public String id()
    {
        return uri.getPath();
    }

    @Override
    public boolean isDelete()
    {
        return true;
    }

    @Override
    public boolean isNoOp()
    {
        return false;
    }

    @Override
    public Contact rawData()
    {
        // A deletion carries no contact, so callers must check isDelete before asking for data.
        throw new UnsupportedOperationException("Deleted Contact has no data.");
    }
}
