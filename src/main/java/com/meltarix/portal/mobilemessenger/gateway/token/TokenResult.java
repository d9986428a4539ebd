package com.meltarix.portal.mobilemessenger.gateway.token;

import javax.annotation.Nullable;

/**
 * class containing the result of a tokens request
 */
public class TokenResult {
    /**
     * JavaTokenProvider fills this from lts_token, loginToken from the jabber token and userID
     * from the jid.
     */
    private String refreshToken;
    @Nullable
    private String phone;
    private String loginToken;
    private String userID;

    /**
     *
     * @param refreshToken : token used to renew the tokens
     * @param loginToken : token used to login to the Portal Gateway XMPP server
     * @param userID : UID of the user
     * @param phone : phone number
     */
    public TokenResult(String refreshToken, String loginToken, String userID, String phone) {
        this.refreshToken = refreshToken;
        this.loginToken = loginToken;
        this.userID = userID;
        this.phone = phone;
    }

    public String getRefreshToken() { return refreshToken; }

    public String getLoginToken() {
        return loginToken;
    }

    public String getUserID() {
        return userID;
    }

    @Nullable
    public String getPhone() {
        return phone;
    }

    /**
     * Phone is compared with null allowed on both sides. The other three fields of the argument
     * must be non-null, as they are dereferenced.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof TokenResult
                && ((TokenResult)obj).getRefreshToken().equals(refreshToken)
                && ((TokenResult)obj).getLoginToken().equals(loginToken)
                && ((TokenResult)obj).getUserID().equals(userID)
                && (phone == null && ((TokenResult)obj).getPhone() == null || phone != null && phone.equals(((TokenResult)obj).getPhone()));
    }
}
