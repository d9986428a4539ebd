/*
 * Takes the user-info part of a URI and turns it into either a login token or a URL-decoded
 * username and password. User info that starts with the urn:password:mobiletoken: prefix is passed
 * whole to EncryptHelper.decryptToken, and anything else is split on colons. Callers then use
 * hasLoginToken or hasUserNameAndPassword to learn which form was filled.
 */
package com.meltarix.portal.model;

import com.melletix.k9.MailApplication;
import com.melletix.k9.helper.EncryptHelper;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;

import timber.log.Timber;

public class UserData {
    private String mUsername;
    private String mPassword;
    private String mLoginToken;

    public UserData(URI uri) {
        assert (uri != null);
        String userInfo = uri.getUserInfo();
        if (userInfo == null) {
            throw new IllegalArgumentException("No userinfo in URI");
        }
        try {
            if (userInfo.startsWith("urn:password:mobiletoken:")) {
                EncryptHelper tokenEncryptHelper = EncryptHelper.getInstance(MailApplication.app);
                this.mLoginToken = tokenEncryptHelper.decryptToken(userInfo);
            } else {
                String[] userInfoParts = userInfo.split(":");
                // With three parts the first is dropped, so "x:alice:secret" gives username alice
                // and password secret.
                if (userInfoParts.length == 3) {
                    //2 colons: first part is skipped
                    mUsername = URLDecoder.decode(userInfoParts[1], "UTF-8");
                    mPassword = URLDecoder.decode(userInfoParts[2], "UTF-8");
                } else if (userInfoParts.length == 2) {
                    //1 colon: username:password
                    mUsername = URLDecoder.decode(userInfoParts[0], "UTF-8");
                    mPassword = URLDecoder.decode(userInfoParts[1], "UTF-8");
                } else if(userInfoParts.length == 1){
                    //No colon
                    mUsername = URLDecoder.decode(userInfoParts[0], "UTF-8");
                    // split drops trailing empty parts, so "alice:" also ends up here, with an
                    // empty password.
                    mPassword = "";
                } else {
                    // Reached for four or more parts, or for user info made only of colons, which
                    // split reduces to an empty array.
                    throw new RuntimeException("Something went really wrong with UserData");
                }
            }
        } catch (UnsupportedEncodingException enc) {
            Timber.e(enc, "Couldn't urldecode username or password.");
        }
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getLoginToken() {
        return mLoginToken;
    }

    public boolean hasLoginToken() {
        return mLoginToken != null;
    }

    public boolean hasUserNameAndPassword() {
        return mUsername != null && mPassword != null;
    }
}
