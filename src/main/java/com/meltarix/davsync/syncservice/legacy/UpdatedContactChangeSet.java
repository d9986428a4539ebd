/*
 * Wraps one WebDAV multistatus response as an update change set; it is never a delete or a no-op.
 */
package com.meltarix.davsync.syncservice.legacy;

import com.meltarix.davsync.davclient.DavProperties;
import com.meltarix.davsync.davclient.model.webdav.Response;
import com.meltarix.davsync.syncservice.legacy.data.Contact;

public final class UpdatedContactChangeSet implements ChangeSet<Contact> {

    private final Response response;


    public UpdatedContactChangeSet(Response response) {
        this.response = response;
    }


    @Override
    public String id() {
        // The ID is the href's path alone, so the scheme, host and query are left out.
        return response.href().getPath();
    }

    @Override
    public boolean isDelete() {
        return false;
    }

    @Override
    public boolean isNoOp() {
        return false;
    }

    @Override
    public Contact rawData() {
        // Builds a new Contact on every call from the response's address-data and getetag
        // properties.
        return new Contact(
                response.propertyValue(DavProperties.ADDRESS_DATA),
                response.propertyValue(DavProperties.GETETAG));
    }
}
