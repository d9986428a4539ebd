/*
 * Runs contact synchronisation for an account, choosing one of two paths by the account's
 * "legacy-auth" user data. The CardDAV path finds the address book once through three PROPFIND
 * requests in initialize, keeps the found URIs and a sync token in a per-account sync state, then
 * fetches the changes since that token and hands them to the contact manager. The legacy path
 * pages through every contact from a REST service by offset, keeps the response ETag as its token,
 * and deletes local contacts the server no longer returned. Both paths share the sync state loaded
 * at the start of onPerformSync and count failures in the SyncResult stats.
 */
package com.meltarix.davsync.syncservice.legacy;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meltarix.davsync.davclient.DavHeaders;
import com.meltarix.davsync.davclient.DavProperties;
import com.meltarix.davsync.davclient.http.requests.PropFindRequest;
import com.meltarix.davsync.davclient.model.webdav.ArrayPropTypes;
import com.meltarix.davsync.davclient.model.webdav.BasicResourceType;
import com.meltarix.davsync.davclient.model.webdav.Depth;
import com.meltarix.davsync.davclient.model.webdav.MultistatusReader;
import com.meltarix.davsync.davclient.model.webdav.PropertyPropFind;
import com.meltarix.davsync.davclient.model.webdav.ResourceType;
import com.meltarix.davsync.davclient.model.webdav.Response;
import com.meltarix.davsync.davclient.okhttp.OkHttpExecutor;
import com.meltarix.davsync.syncservice.legacy.platform.ContactManager;
import com.meltarix.portal.coms.rest.data.Contact;
import com.meltarix.portal.coms.rest.data.Contacts;
import com.meltarix.portal.k9ui.sync.contacts.communication.ComsServerCommunicator;
import com.meltarix.portal.k9ui.sync.contacts.platform.BatchOperation;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Set;

import org.dmfs.android.syncstate.ContactsSyncState;
import org.dmfs.android.syncstate.SyncState;
import org.dmfs.httpclient.HttpRequestExecutor;
import org.dmfs.httpclient.HttpResponse;
import org.dmfs.httpclient.HttpStatus;
import org.dmfs.httpclient.exceptions.ProtocolError;
import org.dmfs.httpclient.exceptions.ProtocolException;
import org.dmfs.httpclient.responsehandlers.StringResponseHandler;
import org.dmfs.oauth2.client.scope.StringScope;
import org.dmfs.xmlobjects.ElementDescriptor;
import org.dmfs.xmlobjects.QualifiedName;
import org.dmfs.xmlobjects.XmlContext;
import org.dmfs.xmlobjects.builder.StringObjectBuilder;
import org.dmfs.xmlobjects.builder.UriObjectBuilder;

import timber.log.Timber;

@SuppressWarnings({"PMD.GodClass", "PMD.CyclomaticComplexity"})
public final class SyncAdapter extends AbstractThreadedSyncAdapter {

    // Every sync-state key below is registered in this one context, and the same context is passed
    // to each load and store, so the stored XML can be read back into these keys.
    private static final XmlContext XML_CONTEXT = new XmlContext();
    // Holds the CardDAV change token on the OAuth2 path and the last page's ETag on the legacy
    // path; both paths read and write this same key.
    private static final ElementDescriptor<String> SYNC_TOKEN = ElementDescriptor.register(
            QualifiedName.get("com.meltarix.syncstate", "sync-token"), StringObjectBuilder.INSTANCE, XML_CONTEXT);
    private static final ElementDescriptor<URI> PRINCIPAL_URI = ElementDescriptor.register(
            QualifiedName.get("com.meltarix.syncstate", "principal"), UriObjectBuilder.INSTANCE, XML_CONTEXT);
    private static final ElementDescriptor<URI> ADDRESSBOOK_HOME_URI = ElementDescriptor.register(
            QualifiedName.get("com.meltarix.syncstate", "addressbook-home"), UriObjectBuilder.INSTANCE, XML_CONTEXT);
    // A missing value here makes onPerformSync run initialize before syncing.
    private static final ElementDescriptor<URI> ADDRESSBOOK_URI = ElementDescriptor.register(
            QualifiedName.get("com.meltarix.syncstate", "addressbook"), UriObjectBuilder.INSTANCE, XML_CONTEXT);

    private final Context context;

    public SyncAdapter(Context context) {
        // Passing false for autoInitialize means the framework hands initialization requests to
        // onPerformSync, which handles them through the SYNC_EXTRAS_INITIALIZE check.
        super(context, false);
        this.context = context;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // Both permissions are needed; without either, the method returns without touching
        // syncResult, so no error is recorded for this sync.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED
                ) {
            Timber.e("Not syncing contacts due to lack of permissions");
            return;
        }
        Timber.d("Syncing account %s, authority %s", account, authority);

        HttpRequestExecutor requestExecutor = new OkHttpExecutor();
        AccountManager am = AccountManager.get(context);
        ContactsSyncState syncState = new ContactsSyncState(context.getContentResolver(), account) {
        };

        // This sits outside the catch blocks below, so a failed load escapes onPerformSync as a
        // RuntimeException.
        try {
            syncState.load(XML_CONTEXT);
        } catch (IOException e) {
            throw new RuntimeException("Can't load sync state", e);
        }

        // Boolean.parseBoolean gives false for null or for any value other than "true" in any
        // case, so an account without this user data takes the OAuth2 path.
        if (Boolean.parseBoolean(am.getUserData(account, "legacy-auth"))) {
            onPerformLegacySync(am, account, syncState, requestExecutor, syncResult);
        } else {
            try {
                OAuth2RequestAuthenticator requestAuthenticator = new BasicOAuth2RequestAuthenticator(
                        new AuthTokenOAuth2AccessToken(am, account, new StringScope(am.getUserData(account, "scope"))));

                // Discovery runs when the framework asks for initialization or when no address
                // book URI has been stored yet, for example on the first sync of a new account.
                if (extras.getBoolean(ContentResolver.SYNC_EXTRAS_INITIALIZE, false) || syncState.get(ADDRESSBOOK_URI) == null) {
                    // A false result means the account has no CardDAV base URI, so the sync ends
                    // without storing anything.
                    if (!initialize(account, authority, requestExecutor, am, requestAuthenticator, syncState)) {
                        return;
                    }

                    // Storing right after discovery keeps the found URIs even if fetching the
                    // changes below fails.
                    syncState.store(XML_CONTEXT, true);
                }

                AddressbookEntity addressbookEntity = new AddressbookEntity(requestExecutor, requestAuthenticator, syncState.get(ADDRESSBOOK_URI));
                // A null token, as on the first sync, is passed through unchanged to the address
                // book's change-set request.
                AddressbookChangeSet changeSet = addressbookEntity.changeSet(syncState.get(SYNC_TOKEN));

                ContactManager.syncContacts(context, account, changeSet);

                // The token advances only after the contact manager has applied the changes, so a
                // failure before this point leaves the old token and the next sync asks for the
                // same changes again.
                syncState.set(SYNC_TOKEN, changeSet.changeToken());
                syncState.store(XML_CONTEXT, true);
            } catch (IOException e) {
                Timber.e(e, "IOException");
                syncResult.stats.numIoExceptions++;
            } catch (IllegalArgumentException e) {
                syncResult.stats.numAuthExceptions++;
                Timber.e(e, "IllegalArgumentException");
            } catch (IllegalStateException e) {
                syncResult.stats.numIoExceptions++;
                Timber.e(e, "IllegalStateException");
            } catch (ProtocolException e) {
                syncResult.stats.numIoExceptions++;
                Timber.e(e, "ProtocolException");
            } catch (ProtocolError e) {
                syncResult.stats.numIoExceptions++;
                Timber.e(e, "Server returned an error");
            } catch (RuntimeException e) {
                syncResult.stats.numIoExceptions++;
                Timber.e(e, "RuntimeException could not complete sync");
            }
        }
    }

    // Finds the address book with three PROPFIND requests: the current user principal at the base
    // URI, the principal's address book home set, and a depth-one listing of that home. It records
    // each step in the sync state and marks the account syncable. It returns false only when no
    // base URI is set.
    private static boolean initialize(Account account, String authority, HttpRequestExecutor requestExecutor, AccountManager accountManager,
            OAuth2RequestAuthenticator requestAuthenticator, SyncState syncState) throws ProtocolException, ProtocolError, IOException {
        String baseUriString = accountManager.getUserData(account, "carddav-uri");
        if (TextUtils.isEmpty(baseUriString)) {
            // A syncable value of -1 means "unknown" to ContentResolver.
            ContentResolver.setIsSyncable(account, authority, -1);
            return false;
        }

        URI baseUri = URI.create(baseUriString);
        MultistatusReader reader = requestExecutor.execute(baseUri,
                requestAuthenticator.authenticate(
                        new PropFindRequest(new PropertyPropFind(new ArrayPropTypes(DavProperties.CURRENT_USER_PRINCIPAL)), Depth.ZERO)));

        // Only the first response of the depth-zero multistatus is read.
        Response response = reader.next();
        URI principal = response.propertyValue(DavProperties.CURRENT_USER_PRINCIPAL);
        syncState.set(PRINCIPAL_URI, principal);

        // The principal may be relative, so it is resolved against the href of the response that
        // reported it.
        reader = requestExecutor.execute(response.href().resolve(principal),
                requestAuthenticator.authenticate(
                        new PropFindRequest(new PropertyPropFind(new ArrayPropTypes(DavProperties.ADDRESSBOOK_HOME_SET)), Depth.ZERO)));

        response = reader.next();
        Set<URI> addressbookHomeSet = response.propertyValue(DavProperties.ADDRESSBOOK_HOME_SET);
        // Only the first element of the home set is used, both here and in the next request; which
        // element comes first depends on the set's iteration order.
        syncState.set(ADDRESSBOOK_HOME_URI, addressbookHomeSet.iterator().next());

        reader = requestExecutor.execute(response.href().resolve(addressbookHomeSet.iterator().next()),
                requestAuthenticator.authenticate(
                        new PropFindRequest(new PropertyPropFind(new ArrayPropTypes(DavProperties.RESOURCE_TYPE)), Depth.ONE)));

        // A depth-one listing returns the home collection and its direct children; only those
        // typed both as collection and as CardDAV addressbook match.
        while (reader.hasNext()) {
            response = reader.next();
            Set<ResourceType> resourceTypes = response.propertyValue(DavProperties.RESOURCE_TYPE);
            if (resourceTypes.contains(new BasicResourceType(QualifiedName.get("DAV:", "collection"))) && resourceTypes.contains(
                    new BasicResourceType(QualifiedName.get("urn:ietf:params:xml:ns:carddav", "addressbook")))) {
                // If several children match, the last one wins; if none match, the stored address
                // book URI stays as it was.
                URI addressbook = response.href();
                syncState.set(ADDRESSBOOK_URI, addressbook);
            }
        }

        ContentResolver.setIsSyncable(account, authority, 1);

        return true;
    }

    // Fetches every contact in pages from the legacy service and applies each page locally. Local
    // contacts whose source ID was not returned by any page are then deleted.
    @SuppressWarnings({"PMD.CyclomaticComplexity", "PMD.NPathComplexity", "PMD.AvoidInstanceofChecksInCatchClause", "PMD.ExcessiveMethodLength"})
    public void onPerformLegacySync(AccountManager accountManager, Account account, ContactsSyncState syncState,
            HttpRequestExecutor requestExecutor, SyncResult syncResult) {

        InputStream is = null;
        try {
            // Starts with every local source ID for the account; each ID the server returns is
            // removed, and whatever is left is deleted at the end.
            Set<String> contactIdsToDelete = com.meltarix.portal.k9ui.sync.contacts.platform.ContactManager.getAllContactSourceIds(
                    context.getContentResolver(),
                    account);

            // With notifyAuthFailure set to true, AccountManager may show a notification when the
            // account needs new credentials.
            ComsServerCommunicator coms = new ComsServerCommunicator(
                    accountManager.blockingGetAuthToken(account, "legacy_coms", true),
                    requestExecutor);

            ObjectMapper mapper = new ObjectMapper();
            // Unknown JSON fields in the response are ignored rather than failing the read.
            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            String lastSyncEtag = syncState.get(SYNC_TOKEN);
            // contacts are fetched in pages of 500; a page of any other size is the last one
            for (int offset = 0;; offset += 500) {

                // The same stored ETag is sent with every page, not just the first.
                HttpResponse response = coms.getAllContacts(offset, 500, lastSyncEtag);
                // A 304 returns before deleteContacts, so nothing is deleted and the stored token
                // stays as it was; the handler reads the response body before returning.
                if (HttpStatus.NOT_MODIFIED.equals(response.status())) {
                    Timber.d("Contact state not modified - received 304 from Coms");
                    new StringResponseHandler().handleResponse(response);
                    return;
                }
                is = response.responseEntity().contentStream();

                Contacts contacts = mapper.readValue(is, Contacts.class);
                com.meltarix.portal.k9ui.sync.contacts.platform.ContactManager.syncContacts(context, account, contacts);

                if (contacts != null) {
                    syncResult.stats.numEntries += contacts.getContact().size();

                    for (Contact contact : contacts.getContact()) {
                        // Server contacts are matched to local ones by comparing the contact URI
                        // with the local source ID.
                        contactIdsToDelete.remove(contact.getUri());
                    }
                }

                String etag = response.headers().header(DavHeaders.ETAG).value();
                // For example, with 1200 contacts the pages at offsets 0, 500 and 1000 return 500,
                // 500 and 200 contacts, and the loop stops after the third; with exactly 1000
                // contacts, a fourth request at offset 1000 returns 0 and ends the loop.
                if (contacts == null || contacts.getContact().size() != 500) {
                    // Only the last page's ETag is stored, and only when the server sent one.
                    if (etag != null) {
                        syncState.set(SYNC_TOKEN, etag);
                        syncState.store(XML_CONTEXT, true);
                    }

                    break;
                }
            }

            // Reached only when the loop ends through its break, so an exception in any page skips
            // all deletions.
            deleteContacts(account, contactIdsToDelete);
        } catch (IOException e) {
            Timber.e(e, "IOException");
            syncResult.stats.numIoExceptions++;
        } catch (IllegalArgumentException e) {
            syncResult.stats.numAuthExceptions++;
            Timber.e(e, "IllegalArgumentException");
        } catch (IllegalStateException e) {
            syncResult.stats.numIoExceptions++;
            Timber.e(e, "IllegalStateException");
        } catch (ProtocolException e) {
            // The OperationCanceledException and RuntimeException catches below only log and bump no
            // counter.
            syncResult.stats.numIoExceptions++;
            Timber.e(e, "ProtocolException");
        } catch (ProtocolError e) {
            syncResult.stats.numIoExceptions++;
            Timber.e(e, "ProtocolError");
        } catch (AuthenticatorException e) {
            syncResult.stats.numAuthExceptions++;
            Timber.e(e, "AuthenticatorException");
        } catch (OperationCanceledException e) {
            Timber.e(e, "OperationCancelledException");
        } catch (RuntimeException e) {
            Timber.e(e, "RuntimeException could not complete sync");
        } finally {
            // Closes the stream of the last page read; a failure while closing is only logged.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Timber.e(e, "Was not able to close the input reader");
                }
            }
        }
    }

    // Looks up the raw contact for each remaining source ID and queues its deletion in one batch.
    // The batch runs once, after every deletion has been queued.
    private void deleteContacts(Account account, Set<String> contactIdsToDelete) {
        BatchOperation batchOperation = new BatchOperation(context.getContentResolver());
        for (String personId : contactIdsToDelete) {
            long rawContactId = com.meltarix.portal.k9ui.sync.contacts.platform.ContactManager
                    .lookupRawContact(context.getContentResolver(), account, personId);
            com.meltarix.portal.k9ui.sync.contacts.platform.ContactManager.deleteContact(context, rawContactId, batchOperation);
        }
        batchOperation.execute();
    }
}
