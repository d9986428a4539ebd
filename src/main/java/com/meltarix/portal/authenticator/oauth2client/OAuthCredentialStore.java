package com.meltarix.portal.authenticator.oauth2client;

import android.content.Context;

import com.melletix.k9.R;
import com.meltarix.portal.injection.ComponentProvider;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;

/**
 * Holds the OAuth2 client config of all brands (a JSON map of brand to JsonOAuth2ClientFactory),
 * shipped as R.raw.oauth_config. The shipped config addresses the stand-in token server on
 * localhost and is kept as plain JSON, so it is handed out as read.
 */
public final class OAuthCredentialStore {

    @Inject
    Context context;

    public OAuthCredentialStore() {
        ComponentProvider.getApplicationComponent().inject(this);
    }

    public String getDecryptedOAuthJson() throws IOException {
        InputStream in = context.getResources().openRawResource(R.raw.oauth_config);
        try {
            return IOUtils.toString(in, "UTF-8");
        } finally {
            in.close();
        }
    }
}
