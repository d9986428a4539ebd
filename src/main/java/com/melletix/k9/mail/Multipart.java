package com.melletix.k9.mail;

import java.util.ArrayList;
import java.util.List;

/**
 * A body made of parts, in order.
 */
public abstract class Multipart implements Body {
    protected final List<BodyPart> parts = new ArrayList<BodyPart>();

    public void addBodyPart(BodyPart part) {
        parts.add(part);
        part.setParent(this);
    }

    public BodyPart getBodyPart(int index) {
        return parts.get(index);
    }

    public int getCount() {
        return parts.size();
    }

    /**
     * The full Content-Type of this multipart including its boundary.
     */
    public abstract String getContentType();
}
