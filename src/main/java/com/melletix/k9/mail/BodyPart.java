/*
 * Adds to a Part a link back to the multipart holding it, null until set.
 */
package com.melletix.k9.mail;

/**
 * A part inside a multipart.
 */
public abstract class BodyPart implements Part {
    private Multipart parent;

    public Multipart getParent() {
        return parent;
    }

    public void setParent(Multipart parent) {
        this.parent = parent;
    }
}
