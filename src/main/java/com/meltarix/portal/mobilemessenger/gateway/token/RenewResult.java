/*
 * Response body of a renewal: a new jabber token, the jid and a phone number, on top of
 * RestResult's error text.
 */
package com.meltarix.portal.mobilemessenger.gateway.token;

/**
 * this class represents the tokens renew request result
 */
public class RenewResult extends RestResult {
    private String jabber_token;
    private String jid;
    private String phone;
    
    /**
     * The parameters are jid, phone, jabber token and error, in a different order from the fields
     * they fill.
     */
    protected RenewResult(String juid, String phone, String jabberToken, String error) {
        super(error);
        this.jabber_token = jabberToken;
        this.jid = juid;
        this.phone = phone;
    }

    public String getJabberToken() {
        return jabber_token;
    }

    public String getJid() {
        return jid;
    }

    public String getPhone() {
        return phone;
    }
}
