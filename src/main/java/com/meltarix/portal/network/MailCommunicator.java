/*
 * Wraps the mail, PGP, ad and interception REST services behind Retrofit interfaces and adds a few
 * direct OkHttp calls. The public constructor has the component inject the HTTP clients first,
 * then builds the login session and the four Retrofit interfaces, because createServices needs the
 * injected client. Most calls run inside an anonymous RequestFlow bound to that session. The
 * session counts as authorised only while pac is set, and its performLogin replaces pac through
 * the authenticator. The endpoint providers read pac when invoked, not when built, so service URLs
 * follow whatever setPAC or a login last stored.
 */
package com.meltarix.portal.network;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.FormEncodingBuilderWithUTF8;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.melletix.k9.MailApplication;
import com.melletix.k9.R;
import com.meltarix.android.pgp.trinity.rest.data.PGPSettings;
import com.meltarix.portal.ads.nma.JacksonCustomMapperConverter;
import com.meltarix.portal.ads.nma.NativeMessageAdResponse;
import com.meltarix.portal.android.lib.login.PACContainer;
import com.meltarix.portal.android.lib.rest.PersonalAgentContext;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.commands.mail.ETagInterface;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.network.auth.LoginException;
import com.meltarix.portal.network.auth.LoginSession;
import com.meltarix.portal.network.auth.UasAuthenticator;
import com.meltarix.portal.network.interfaces.AdRestInterface;
import com.meltarix.portal.network.interfaces.InterceptionsRestInterface;
import com.meltarix.portal.network.interfaces.MailRetrofitPGPRestInterface;
import com.meltarix.portal.network.interfaces.MailRetrofitRestInterface;
import com.meltarix.portal.network.responses.InterceptionUrlResponse;
import com.meltarix.portal.network.responses.RestFolderListResponse;
import com.meltarix.portal.network.responses.RestMessagesHeadersListResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.io.IOUtils;

import retrofit.RestAdapter;
import retrofit.client.Header;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.ConversionException;
import retrofit.mime.TypedInput;

import timber.log.Timber;

/**
 * MailCommunicator talks to the web service.
 */
public class MailCommunicator implements PACContainer {

    /**
     * One DefaultLoginSession per communicator, shared by every RequestFlow it creates.
     */
    private LoginSession loginSession;
    /**
     * Source of every service base URL and of the authorisation check; written by setPAC and
     * performLogin.
     */
    private PersonalAgentContext pac;
    private MailRetrofitPGPRestInterface pgpRestInterface;
    private MailRetrofitRestInterface restInterface;
    /**
     * Supplies the new pac in performLogin; it stays null when the protected constructor is used.
     */
    private UasAuthenticator authenticator;
    private AdRestInterface adsInterface;
    private InterceptionsRestInterface interceptionsInterface;
    /**
     * Filled by the inject call in either constructor and shared by all four Retrofit adapters.
     */
    @Inject
    OkClient client;
    /**
     * Used for the banner debug and HTML downloads.
     */
    @Inject
    @Named("normal")
    OkHttpClient okHttpClient;
    /**
     * Used only for the one-time token POST.
     */
    @Inject
    @Named("non_redirect")
    OkHttpClient nonRedirectOkHttpClient;

    /**
     * Only injects the clients; loginSession and the Retrofit interfaces stay null here, and only
     * createServices fills the latter.
     */
    protected MailCommunicator() {
        ComponentProvider.getApplicationComponent().inject(this);
    }

    public MailCommunicator(final UasAuthenticator authenticator) {
        ComponentProvider.getApplicationComponent().inject(this);
        this.authenticator = authenticator;

        // createServices relies on the clients injected above.
        loginSession = createSession();
        createServices();
    }

    public List<NativeMessageAdResponse> getNativeMessageAds(final String userAgent, final String site, final String region,
                                                             final String wi, final String pp, final String pa, final String pg, final String eid, final String adid, final String appvers, final String preview,
                                                             final Map<String, String> deviceTargetingMap) throws RequestException {

        // The fixed ad parameters go in first and deviceTargetingMap is added last, so its entries
        // override them. A map holding "os"="x" sends os=x instead of 12.
        return new RequestFlow<List<NativeMessageAdResponse>>(loginSession) {

            @Override
            List<NativeMessageAdResponse> request() throws RequestException {
                Map<String, String> args = new HashMap<>();
                args.put("category", "mail");
                args.put("categorytype", "");
                args.put("tagid", "inline");
                args.put("section", "folder/inbox");
                args.put("wpt", "x");
                args.put("deviceclass", "app");
                args.put("os", "12");
                args.put("vers", "nma2");
                args.putAll(deviceTargetingMap);
                return adsInterface.getNativeMessageAds(userAgent, site, region, wi, pp, pa, pg, eid, adid, appvers, preview, args);
            }
        }.execute();

    }

    public Response getInterstitial(final String userAgent, final String site, final String region, final String section,
                                    final String wi, final String pp, final String pa, final String pg, final String eid, final String adid,
                                    final String appvers, final String view, final Map<String, String> targeting,
                                    final Map<String, String> deviceTargeting) throws RequestException {

        return new RequestFlow<Response>(loginSession) {
            @Override
            Response request() throws RequestException {
                Map<String, String> args = new HashMap<>();
                args.put("category", "mail");
                args.put("tagid", "bottom");
                args.put("wpt", "h");
                args.put("deviceclass", "app");
                args.put("os", "12");
                // Order sets precedence: targeting overrides deviceTargeting, which overrides the
                // fixed values. A "tagid" present in both maps is sent with the targeting value.
                args.putAll(deviceTargeting);
                args.putAll(targeting);
                return adsInterface.getInterstitial(userAgent, site, region, section, wi, pp, pa, pg, eid, adid, appvers, view, args);
            }

        }.execute();


    }

    /**
     * Reads the body line by line with the default charset and appends the system line separator
     * after each line, the last one included. With a "\n" separator, the body "a\r\nb" becomes
     * "a\nb\n". On an IOException it logs and returns null, and the stream is closed either way.
     */
    public String responseToString(Response response) {
        InputStream is = null;

        try {
            is = response.getBody().in();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder out = new StringBuilder();
            String newLine = System.getProperty("line.separator");
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line);
                out.append(newLine);
            }

            return out.toString();


        } catch (IOException e) {
            Timber.e(e, "could not read response");
        } finally {
            Io.closeQuietly(is);
        }
        return null;
    }

    public List<InterceptionUrlResponse> getInterceptionUrl() throws RequestException {
        return new RequestFlow<ArrayList<InterceptionUrlResponse>>(loginSession) {

            @Override
            ArrayList<InterceptionUrlResponse> request() throws RequestException {
                return interceptionsInterface.getInterceptionUrl();
            }
        }.execute();
    }

    /**
     * Sends a GET to the banner debug URL from resources, with id appended directly and no
     * separator. Any exception is logged and yields null. A returned response is left open for the
     * caller to read and close.
     */
    public com.squareup.okhttp.Response getBannerDebug(String id) {
        com.squareup.okhttp.Response response = null;
        try {

            Request.Builder builder = new Request.Builder();
            builder.addHeader("User-Agent", System.getProperty("http.agent"));
            builder.url(MailApplication.app.getString(R.string.banner_debug_url) + id);
            builder.get();

            Request request = builder.build();
            response = okHttpClient.newCall(request).execute();

        } catch (Exception e) {
            Timber.e(e, "Error getting banner debug");
        }

        return response;
    }

    public com.squareup.okhttp.Response getOneTimeToken(String path, String serviceId, String loginToken) throws RequestException {
        com.squareup.okhttp.Response response = null;
        try {
            Request.Builder builder = new Request.Builder();
            builder.addHeader("User-Agent", System.getProperty("http.agent"));
            builder.url("https://" + path + "/tokenlogin");
            FormEncodingBuilderWithUTF8 formBuilder = new FormEncodingBuilderWithUTF8();
            formBuilder.add("serviceID", serviceId);
            formBuilder.add("logintoken", loginToken);
            builder.post(formBuilder.build());
            Request request = builder.build();
            response = nonRedirectOkHttpClient.newCall(request).execute();

        } catch (Exception e) {
            Timber.e(e, "Error getting OTT");
        }

        return response;
    }



    public PGPSettings getPGPSettings() throws RequestException {
        return new RequestFlow<PGPSettings>(loginSession) {
            @Override
            PGPSettings request() throws RequestException {
                Timber.d("---- Thread: " + Thread.currentThread().getId() + " Calling pgpRestInterface.getPgpSettings");
                return pgpRestInterface.getPGPSettings();
            }
        }.execute();
    }

    public RestMessagesHeadersListResponse getMessagesHeaders(final String messagesUri, final int numberOfMessages, final String eTag) throws RequestException {
        return new RequestFlow<RestMessagesHeadersListResponse>(loginSession) {
            @Override
            RestMessagesHeadersListResponse request() throws RequestException {
                final Response response;
                // A non-empty eTag selects the overload that sends it; null or "" uses the plain
                // one.
                if (!TextUtils.isEmpty(eTag)) {
                    response = restInterface.getMessagesHeaders(eTag, messagesUri, numberOfMessages);
                } else {
                    response = restInterface.getMessagesHeaders(messagesUri, numberOfMessages);
                }
                try {
                    // The interface returns a raw Response, so the body is parsed here with a
                    // mapper that ignores unknown fields. A ConversionException is logged and
                    // rethrown as RequestException.
                    return (RestMessagesHeadersListResponse) getUnknownPropertiesIgnoringConverter().fromBody(response.getBody(), RestMessagesHeadersListResponse.class);
                } catch (final ConversionException e) {
                    Timber.e(e, "getMessagesHeaders() - jackson parsing failed");
                    throw new RequestException(e);
                }
            }
        }.execute();
    }

    public RestFolderListResponse getFolders(final String etag, final ETagInterface eTagInterface) throws RequestException {
        return new RequestFlow<RestFolderListResponse>(loginSession) {
            @Override
            RestFolderListResponse request() throws RequestException {
                // etag is passed through as given, null included.
                final Response response = restInterface.getFolders(etag);

                // Reports the value of the first header named exactly "ETag" (case-sensitive)
                // before the body is parsed. With no such header, or a null callback, nothing is
                // reported.
                if(eTagInterface != null) {
                    for (Header h : response.getHeaders()) {
                        if (h.getName().equals("ETag")) {
                            eTagInterface.eTagReceived(h.getValue());
                            break;
                        }
                    }
                }

                try {
                    return (RestFolderListResponse) getUnknownPropertiesIgnoringConverter().fromBody(response.getBody(), RestFolderListResponse.class);
                } catch (final ConversionException e) {
                    Timber.e(e, "getFolders() - jackson parsing failed");
                    throw new RequestException(e);
                }
            }
        }.execute();
    }

    /**
     * Builds a new mapper on each call, configured like getStandardJacksonConverter.
     */
    private JacksonCustomMapperConverter getUnknownPropertiesIgnoringConverter() {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return new JacksonCustomMapperConverter(objectMapper);
    }

    /**
     * The folder and body calls below return the raw Retrofit Response unparsed, leaving status
     * and body handling to the caller.
     */
    public Response deleteFolder(final String folderUri) throws RequestException {
        return new RequestFlow<Response>(loginSession) {
            @Override
            Response request() throws RequestException {
                return restInterface.deleteFolder(folderUri);
            }
        }.execute();
    }

    public Response createFolder(final String folderId, final String folderName, final String folderType) throws RequestException {
        return new RequestFlow<Response>(loginSession) {
            @Override
            Response request() throws RequestException {
                return restInterface.createFolder(folderId, folderName, folderType);
            }
        }.execute();
    }

    public Response updateFolderAttributes(final String folderUri, final TypedInput body) throws RequestException {
        return new RequestFlow<Response>(loginSession) {
            @Override
            Response request() throws RequestException {
                return restInterface.updateFolderAttributes(folderUri, body);
            }
        }.execute();
    }

    public Response deleteAllMailsInFolder(final String folderUri) throws RequestException {
        return new RequestFlow<Response>(loginSession) {
            @Override
            Response request() throws RequestException {
                return restInterface.deleteAllMailsInFolder(folderUri);
            }
        }.execute();
    }

    public Response getFullHtmlBody(final String mailBodyUri) throws RequestException {
        return new RequestFlow<Response>(loginSession) {
            @Override
            Response request() throws RequestException {
                return restInterface.getFullHtmlBody(mailBodyUri);
            }
        }.execute();
    }

    public Response getFullTextBody(final String mailBodyUri) throws RequestException {
        return new RequestFlow<Response>(loginSession) {
            @Override
            Response request() throws RequestException {
                return restInterface.getFullTextBody(mailBodyUri);
            }
        }.execute();
    }

    private LoginSession createSession() {
        return new DefaultLoginSession();
    }

    /**
     * Builds four adapters on the injected OkClient. The PGP, mail and interception adapters use
     * the standard converter, and the ads adapter uses the NMA one.
     */
    protected void createServices() {
        ServiceEndpoint pgpEndpoint = new ServiceEndpoint(new ServiceUrlProvider() {
            @Override
            public String getServiceUrl() {
                return pac.getPgpServiceUri();//TODO, what happens if this is null?
            }
        });

        RestAdapter.Builder pgpBuilder = new RestAdapter.Builder();
        pgpBuilder.setClient(client);
        pgpBuilder.setConverter(getStandardJacksonConverter());
        pgpBuilder.setEndpoint(pgpEndpoint);
        RestAdapter pgpAdapter = pgpBuilder.build();
        pgpRestInterface = pgpAdapter.create(MailRetrofitPGPRestInterface.class);




        ServiceEndpoint mailServiceEndpoint = new ServiceEndpoint(new ServiceUrlProvider() {
            @Override
            public String getServiceUrl() {
                return pac.getMailServiceBaseURI();//TODO, what happens if this is null?
            }
        });

        RestAdapter.Builder mailBuilder = new RestAdapter.Builder();
        mailBuilder.setClient(client);
        mailBuilder.setConverter(getStandardJacksonConverter());
        mailBuilder.setEndpoint(mailServiceEndpoint);
        RestAdapter mailAdapter = mailBuilder.build();
        restInterface = mailAdapter.create(MailRetrofitRestInterface.class);



        ServiceEndpoint adServiceEndpoint = new ServiceEndpoint(new ServiceUrlProvider() {
            @Override
            public String getServiceUrl() {
                return pac.getAdServiceURI();//TODO, what happens if this is null?
            }
        });

        RestAdapter adsAdapter = new RestAdapter.Builder()
                .setClient(client)
                .setEndpoint(adServiceEndpoint)
                .setConverter(getNMAJacksonConverter())
                .build();

        adsInterface = adsAdapter.create(AdRestInterface.class);


        ServiceEndpoint interceptionServiceEndpoint = new ServiceEndpoint(new ServiceUrlProvider() {
            @Override
            public String getServiceUrl() {
                return pac.getInterceptionUri()+"?absoluteURI=false";//TODO, what happens if this is null?
            }
        });

        RestAdapter interceptionsAdapter = new RestAdapter.Builder()
                .setClient(client)
                .setEndpoint(interceptionServiceEndpoint)
                .setConverter(getStandardJacksonConverter()).build();

        interceptionsInterface = interceptionsAdapter.create(InterceptionsRestInterface.class);
    }

    /**
     * Besides ignoring unknown fields, this accepts a lone JSON value where an array is expected,
     * so a single ad object still deserializes into a one-element list.
     */
    private JacksonCustomMapperConverter getNMAJacksonConverter() {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return new JacksonCustomMapperConverter(objectMapper);
    }

    private JacksonCustomMapperConverter getStandardJacksonConverter() {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return new JacksonCustomMapperConverter(objectMapper);
    }


    /**
     * Sends a GET with no added headers through the normal client and decodes the body with the
     * platform default charset. Any exception is logged and yields an empty string. The body is
     * closed whenever a response arrived.
     */
    public String downloadHTML(String contentUrl) {
        String html = "";
        Request.Builder builder = new Request.Builder();
        builder.url(contentUrl);

        com.squareup.okhttp.Response response = null;
        try {
            response = okHttpClient.newCall(builder.build()).execute();
            InputStream byteStream = response.body().byteStream();
            html = IOUtils.toString(byteStream);
        } catch (Exception e) {
            Timber.w(e, "Exception while downloading HTML");
        } finally {
            if (response != null) {
                Io.closeQuietly(response.body());
            }
        }
        return html;
    }


    @Deprecated
    public UasAuthenticator getAuthenticator() {
        return authenticator;
    }

    @Override
    public void setPAC(PersonalAgentContext pac) {
        this.pac = pac;
    }

    @Override
    public PersonalAgentContext getPAC() {
        return pac;
    }


    /**
     * Inner class, so it reads and writes the communicator's pac field directly.
     */
    private class DefaultLoginSession implements LoginSession {

        /**
         * Counts successful logins, starting at 0.
         */
        private final AtomicInteger version = new AtomicInteger(0);

        /**
         * One monitor per session, handed out through getLock; this class never synchronizes on it
         * itself.
         */
        private final Object lock = new Object();

        @Override
        public boolean isAuthorised() {
            // Checks only that pac is set, not whether it is still valid.
            return pac != null;
        }

        @Override
        public int getVersion() {
            return version.get();
        }

        @Override
        public Object getLock() {
            return lock;
        }

        @Override
        public int performLogin() throws LoginException {
            // If createSession throws LoginException, neither pac nor version changes. On success
            // the incremented version is returned, which is 1 after the first login.
            pac = authenticator.createSession();
            return version.incrementAndGet();
        }
    }
}
