package com.meltarix.davsync.davclient.model.webdav;

/**
 * Values of DAV:sync-level; toString gives the element text.
 */
public enum SyncLevel
{
    ONE("1"), INFINITE("infinite");

    private final String value;


    SyncLevel(String value)
    {
        this.value = value;
    }


    @Override
    public String toString()
    {
        return value;
    }
}
