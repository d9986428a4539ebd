package com.meltarix.portal.k9ui.developer.events;

/**
 * Posted by the developer dialog to fill the login form with a test user.
 */
public class FillLoginForm {

    private final String userEmail;
    private final String userPw;

    public FillLoginForm(String userEmail, String userPw) {
        this.userEmail = userEmail;
        this.userPw = userPw;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getUserPw() {
        return userPw;
    }
}
