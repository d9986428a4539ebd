/*
 * Finds the mail provider settings that match an email domain. A bundled JSON resource is parsed
 * once into a static map keyed by domain, and lookups try an exact key first, then wildcard
 * entries. If neither matches, the domain's MX records are fetched over DNS and each MX host is
 * matched the same way. A thread wrapper runs this search and makes the caller wait for it. The
 * brand repair uses the search to reset an account's brand and return the provider's incoming
 * server template.
 */
package com.melletix.k9.activity.setup;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.R;
import com.meltarix.portal.tracking.TrackerSection;
import com.meltarix.portal.tracking.TrackerSingleton;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

import timber.log.Timber;

public class AccountProviderDetector{

    private AccountProviderDetector() {
    }

    /**
     * Public DNS server used only when the default resolver's MX lookup returns null or throws.
     */
    private static final String FALLBACK_RESOLVER = "8.8.8.8";

    /**
     * Stays null until the first loadProviders call, then holds the same map for every later
     * caller.
     */
    private static Map<String, Provider> providerMap = null;

    /**
     * Whatever was collected is cached, even an empty map after a read or parse failure, and the
     * resource is never read again.
     */
    public synchronized static Map<String, Provider> loadProviders(Context c){
        if (providerMap == null) {
            Map<String, Provider> providers = new HashMap<String, Provider>();
            ObjectMapper mapper = new ObjectMapper();
            // Turning this off lets the JSON carry fields that Provider does not map.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            try {
                InputStream src = c.getResources().openRawResource(R.raw.providers);
                List<Provider> providerList = mapper.readValue(src, new TypeReference<List<Provider>>(){});
                for(Provider provider : providerList) {
                    // If two entries share a domain, the later one in the list replaces the
                    // earlier.
                    providers.put(provider.getDomain(), provider);
                }
            } catch (Exception e){
                Timber.w(e, "Failed to load providers");
            }
            providerMap = providers;
        }
        return providerMap;
    }


    public static Provider getProviderForDomain(Context c, String domain) {
        Map<String, Provider> providers = loadProviders(c);

        if (providers.containsKey(domain)) {
            // Returns copy() rather than the cached object, because findProviderForDomain calls
            // setDomain on the value it gets back.
            Provider provider = providers.get(domain).copy();
            Timber.d(provider.getDomain() + " - " + provider.getIncomingUriTemplate());
            return provider;
        }

        // Wildcard entries ("*.example") match any subdomain
        for (Provider provider : providers.values()) {
            // substring(1) keeps the leading dot, so "*.example.com" matches "mail.example.com"
            // but not "example.com" itself. When several wildcards match, the first in HashMap
            // iteration order wins.
            if (provider.getDomain().startsWith("*.") && domain.endsWith(provider.getDomain().substring(1))) {
                Timber.d(provider.getDomain() + " - " + provider.getIncomingUriTemplate());
                return provider.copy();
            }
        }

        return null;
    }

    /**
     * The search still blocks the calling thread through join. If the wait is interrupted,
     * getProvider can be read before run assigns it and return null.
     */
    public static Provider findProviderForDomainOnThread(String domain, Context context) {
        GetProviderThread providerThread = new GetProviderThread(context, domain);
        providerThread.start();
        try {
            providerThread.join();
        } catch (InterruptedException e) {
            Timber.e(e, "Was not able to join the thread to find provider for domain");
        }
        return providerThread.getProvider();
    }

    /**
     * Detect provider for a given domain
     *
     * @param domain
     *            Domain part of a email address, domain must be complete!
     * @return <code>null</code> if no provider was found for the given domain.
     */
    public static Provider findProviderForDomain(String domain, Context c) {
        Provider result = getProviderForDomain(c, domain);

        // MX fallback: hosts are tried in the order the lookup returns them, and the first host
        // that matches a provider decides the result.
        if (result == null) {          
            try {
                Record[] records = retrieveMxRecords(domain);

                if (records != null) {
                    for (int i = 0; i < records.length; i++) {
                        // The cast relies on a Type.MX lookup returning only MX records.
                        MXRecord mx = (MXRecord) records[i];
                        Timber.d("autoconfig via DNS: Host \"" + mx.getTarget() + "\" for domain \"" + domain + "\" has preference " + mx.getPriority());
                        // Drop the trailing dot of the MX host name before matching it against known providers
                        String mxName = mx.getTarget().toString();
                        // For example, "mx.example.com." becomes "mx.example.com" so it can match
                        // a map key.
                        if (mxName.endsWith(".")) {
                            mxName = mxName.substring(0, mxName.length() - 1);
                        }

                        result = getProviderForDomain(c, mxName);

                        if (result != null) {
                            // The returned provider reports the user's domain instead of the MX
                            // host that matched.
                            result.setDomain(domain);
                            return result;
                        }
                        Timber.d("autoconfig via DNS: unknown, testing providers.xml");
                    }
                } else {
                    Timber.i("autoconfig via DNS: no MX-record received for " + domain);
                }
            } catch (TextParseException e) {
                Timber.e(e, "autoconfig via DNS: TextParseException " + e.getMessage());
            } catch (UnknownHostException e) {
                Timber.e(e, "autoconfig via DNS: UnknownHostException " + e.getMessage());
            } catch (Exception e) {
                Timber.e(e, "autoconfig via DNS: other Exception " + e.getMessage());
            } catch (ExceptionInInitializerError e) {
                Timber.e(e, "autoconfig via DNS: other Error " + e.getMessage());
            }
            // Reached when no MX host matched or the DNS step threw, so the method returns null.
            result = null;
        }
        return result;
    }

    /**
     * A null result or exception from the default resolver moves on to the fallback, whose
     * exceptions propagate to findProviderForDomain.
     */
    private static Record[] retrieveMxRecords(String domain) throws TextParseException, UnknownHostException {
        Timber.d("Looking up MX records of doman " + domain + " (Default resolver)");

        Lookup lookup = new Lookup(domain, Type.MX);
        Record[] records = null;

        try {
            records = lookup.run();

            if (records != null) {
                return records;
            }
        } catch (Exception e){
            Timber.d(e, "Lookup failed with exception: " + e.getMessage());
        }

        Timber.d("Looking up MX records of doman " + domain + " (Fallback resolver)");
        Resolver r = new SimpleResolver(FALLBACK_RESOLVER);
        // The same Lookup is reused, with only its resolver swapped.
        lookup.setResolver(r);
        records = lookup.run();

        return records;
    }

    /**
     * The domain is taken after the first "@", so an address without one throws
     * ArrayIndexOutOfBoundsException. The brand is overwritten even when it was null, and a
     * missing provider becomes an IOException.
     */
    public static URI fixAccountBrand(Account account) throws IOException {
        final String oldBrand = account.getEuebrand();
        final String[] emailParts = account.getEmail().split("@");
        final Provider newProvider = AccountProviderDetector.findProviderForDomain(emailParts[1], MailApplication.app);
        if(newProvider != null){
            URI newProviderURI = newProvider.getIncomingUriTemplate();
            account.setEuebrand(newProvider.getEuebrand());
            if (oldBrand != null && !oldBrand.equals(newProvider.getEuebrand())) {
                // This is reported only when a non-null old brand differs from the new one, as
                // "oldbrand=a&newbrand=b".
                TrackerSingleton.getTrackerInstance().callEnhancedTracker(null, account, TrackerSection.FIX_ACCOUNT_BRAND, "oldbrand=" + oldBrand + "&newbrand=" + newProvider.getEuebrand());
            }
            return newProviderURI;
        }else{
            throw new IOException("Could not get provider for account maybe offline?");
        }
    }

    /**
     * Holds the search result for the thread that joins it.
     */
    protected static class GetProviderThread extends Thread {
        private final String domain;
        protected Context context;
        private Provider provider;

        public GetProviderThread(Context context, String domain) {
            this.context = context;
            this.domain = domain;
        }

        @Override
        public void run() {
            if (domain != null) {
                provider = findProviderForDomain(domain, context);
            }
            // Clears the reference so the finished thread object no longer holds the Context.
            this.context = null;
        }
        public Provider getProvider() {
            return provider;
        }

    }
}
