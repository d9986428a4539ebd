/*
 * Customises MailApplication through two overridden factory methods, supplying a
 * TokenBasedAttachmentProvider and this package's ModulesManager. The attachment provider is
 * created anew on each call rather than cached.
 */
package com.meltarix.portal.k9ui;

import com.melletix.k9.MailApplication;
import com.melletix.k9.modules.ModulesManagerInterface;
import com.meltarix.portal.modules.ModulesManager;

import com.meltarix.portal.k9ui.provider.TokenBasedAttachmentProvider;

public class WebdeMailApplication extends MailApplication {

    @Override
    public TokenBasedAttachmentProvider getAttachmentProvider() {
        return new TokenBasedAttachmentProvider();
    }

    @Override
    protected ModulesManagerInterface createModulesManager() {
        return new ModulesManager();
    }
}
