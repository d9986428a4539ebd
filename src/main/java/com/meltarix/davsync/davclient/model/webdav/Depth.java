package com.meltarix.davsync.davclient.model.webdav;

/**
 * Values of the Depth header; toString gives the header value.
 */
public enum Depth
{
    ZERO("0"), ONE("1"), INFINITY("infinity");

    private final String value;


    Depth(String value)
    {
        this.value = value;
    }


    @Override
    public String toString()
    {
        return value;
    }
}
