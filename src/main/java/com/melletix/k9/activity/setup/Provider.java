/*
 * Holds the mail-server settings for one provider domain: URI and username templates for the
 * incoming and outgoing servers, plus an account-type character and a euebrand string. The two
 * server groups are inner Incoming and Outgoing objects that are created with each Provider and
 * never replaced, because the fields are final. Provider's getters delegate to them. They carry
 * Jackson names "incoming" and "outgoing", each with "uri" and "username" inside. copy builds a
 * separate Provider with the same values.
 */
package com.melletix.k9.activity.setup;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Incoming and Outgoing are non-static inner classes, so each keeps a reference to its Provider,
 * and serializing one also serializes the enclosing Provider.
 */
public class Provider implements Serializable {

    /**
     * serial id
     */
    private static final long serialVersionUID = 8511656164616538589L;

    /**
     * the domain of the provider
     */
    private String domain;

    /**
     * incoming server of the provider
     */
    @JsonProperty("incoming")
    private final Incoming incoming = this.new Incoming();
    /**
     * outgoing server of the provider
     */
    @JsonProperty("outgoing")
    private final Outgoing outgoing = this.new Outgoing();

    /**
     * the account type
     */
    private char nedstataccounttype = 'i';

    private String euebrand;

    /**
     * Starts with a null domain and euebrand, empty server groups and an account type of 'i'.
     */
    public Provider() {

    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public URI getIncomingUriTemplate() {
        return incoming.getIncomingUriTemplate();
    }

    /**
     * Parses through java.net.URI, so malformed text throws URISyntaxException and the stored
     * template stays unchanged.
     */
    public void setIncomingUriTemplate(String incomingUriTemplate) throws URISyntaxException {
        this.incoming.setIncomingUriTemplate(new URI(incomingUriTemplate));
    }

    public String getIncomingUsernameTemplate() {
        return incoming.getIncomingUsernameTemplate();
    }

    public URI getOutgoingUriTemplate() {
        return outgoing.getOutgoingUriTemplate();
    }

    public String getOutgoingUsernameTemplate() {
        return outgoing.getOutgoingUsernameTemplate();
    }

    public String getEuebrand() {
        return euebrand;
    }

    public void setEuebrand(String euebrand) {
        this.euebrand = euebrand;
    }

    @Deprecated
    public char getNedstataccounttype() {
        return nedstataccounttype;
    }

    public void setNedstataccounttype(char accountType) {
        this.nedstataccounttype = accountType;
    }

    /**
     * Builds new Incoming and Outgoing holders, so later setter calls on one Provider leave the
     * other unchanged; the URI and String values are shared, which is harmless because both types
     * are immutable.
     */
    public Provider copy() {
        Provider p = new Provider();
        p.setDomain(this.domain);
        // Calls the inner setters directly because Provider's only template setter is the
        // String-taking one for the incoming URI.
        p.incoming.setIncomingUriTemplate(incoming.getIncomingUriTemplate());
        p.incoming.setIncomingUsernameTemplate(incoming.getIncomingUsernameTemplate());
        p.outgoing.setOutgoingUriTemplate(outgoing.getOutgoingUriTemplate());
        p.outgoing.setOutgoingUsernameTemplate(outgoing.getOutgoingUsernameTemplate());
        p.setNedstataccounttype(nedstataccounttype);
        p.setEuebrand(euebrand);
        return p;
    }

    /**
     * the incoming server of a provider
     */
    public class Incoming implements Serializable {

        @JsonProperty("uri")
        private URI incomingUriTemplate;
        @JsonProperty("username")
        private String incomingUsernameTemplate;

        public String getIncomingUsernameTemplate() {
            return incomingUsernameTemplate;
        }

        public void setIncomingUsernameTemplate(String incomingUsernameTemplate) {
            this.incomingUsernameTemplate = incomingUsernameTemplate;
        }

        public URI getIncomingUriTemplate() {
            return incomingUriTemplate;
        }

        public void setIncomingUriTemplate(URI incomingUriTemplate) {
            this.incomingUriTemplate = incomingUriTemplate;
        }
    }

    /**
     * the outgoing server of a provider
     */
    public class Outgoing implements Serializable {

        @JsonProperty("uri")
        private URI outgoingUriTemplate;
        @JsonProperty("username")
        private String outgoingUsernameTemplate;

        public URI getOutgoingUriTemplate() {
            return outgoingUriTemplate;
        }

        public void setOutgoingUriTemplate(URI outgoingUriTemplate) {
            this.outgoingUriTemplate = outgoingUriTemplate;
        }

        public String getOutgoingUsernameTemplate() {
            return outgoingUsernameTemplate;
        }

        public void setOutgoingUsernameTemplate(String outgoingUsernameTemplate) {
            this.outgoingUsernameTemplate = outgoingUsernameTemplate;
        }
    }
}
