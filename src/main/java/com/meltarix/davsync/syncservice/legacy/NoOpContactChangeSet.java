/*
 * Placeholder change that neither deletes nor updates; its id and rawData carry no contact, so
 * callers should branch on isNoOp first.
 */
package com.meltarix.davsync.syncservice.legacy;

import com.meltarix.davsync.syncservice.legacy.data.Contact;

public final class NoOpContactChangeSet implements ChangeSet<Contact>
{
    @Override
    public String id()
    {
        return "";
    }

    @Override
    public boolean isDelete()
    {
        return false;
    }

    @Override
    public boolean isNoOp()
    {
        return true;
    }

    @Override
    public Contact rawData()
    {
        return null;
    }
}
