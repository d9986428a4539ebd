package com.meltarix.portal.android.lib.smartdrive.request.restfs;

import com.meltarix.portal.android.lib.smartdrive.business.UserId;
import com.meltarix.portal.android.lib.smartdrive.request.restfs.builder.NestedKeyValueBodyBuilder;

import java.util.Locale;

/**
 * Operation that creates a user.
 */
public class CreateUserOperation extends UserinfoOperation {
    /**
     * Domain for all keys related to account settings
     */
    public static final String DOMAIN_ACCOUNT = "account";
    public static final String KEY_LANG = "lang";
    /**
     * Built eagerly, so builder() never returns null once construction finishes.
     */
    final NestedKeyValueBodyBuilder mBuilder = new NestedKeyValueBodyBuilder();

    /**
     * Require POST Method
     *
     * @param locale Locale whose language is sent as the account's language setting.
     */
    public CreateUserOperation(Locale locale, UserId internalUserId) {
        super(Method.POST, internalUserId);

        // Only the language code is sent, under account/lang; Locale("de", "DE") sends "de".
        String langKey = locale.getLanguage();
        builder().put(DOMAIN_ACCOUNT, KEY_LANG, langKey);
    }

    @Override
    public NestedKeyValueBodyBuilder builder() {
        return mBuilder;
    }
}
