/*
 * Response body of a token creation request, holding the user's jid, the jabber token and the
 * long-term lts token next to the error text kept by RestResult.
 */
package com.meltarix.portal.mobilemessenger.gateway.token;

/**
 * this class represents the tokens request result
 */
public class CreateResult extends RestResult {
    private String jid;
    private String jabber_token;
    private String lts_token;

    /**
     * Used by Retrofit's Gson conversion; the underscored field names match the JSON keys read
     * from the response.
     */
    protected CreateResult(String jid, String jabber_token, String lts_token, String error) {
        super(error);
        this.jid = jid;
        this.jabber_token = jabber_token;
        this.lts_token = lts_token;
    }

    public String getJid() {
        return jid;
    }

    public String getJabber_token() {
        return jabber_token;
    }

    public String getLts_token() {
        return lts_token;
    }

}
