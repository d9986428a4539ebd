/*
 * Test application that disables startup work from MailApplication by overriding its hooks with
 * empty bodies. Receivers, strict mode, crash reporting, tracking, push registration and services
 * are skipped. Only the modules manager and attachment provider hooks return real objects.
 */
package com.melletix.k9;

import com.melletix.k9.modules.EmptyModulesManager;
import com.melletix.k9.modules.ModulesManagerInterface;
import com.meltarix.portal.k9ui.provider.TokenBasedAttachmentProvider;
import com.meltarix.portal.modules.ModulesManager;

public class TestMailApplication extends MailApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after super.onCreate, so this empty manager replaces any manager set during the
        // base startup.
        setModulesManager(new EmptyModulesManager());
    }

    @Override
    protected ModulesManagerInterface createModulesManager() {
        return new ModulesManager();
    }

    @Override
    protected void registerReceivers() {
        // Do nothing
    }

    @Override
    protected void activateStrictModeForDebug() {
        // Do nothing
    }

    @Override
    public void setupCrashreporting() {
        // Do nothing
    }

    @Override
    protected void initMessageingControllerListener() {

    }

    @Override
    protected void initAGOFTracking() {

    }

    @Override
    protected void enableServices() {

    }

    @Override
    public void initAfterOnCreate() {

    }

    @Override
    public TokenBasedAttachmentProvider getAttachmentProvider() {
        // Builds a new provider on every call instead of reusing one.
        return new TokenBasedAttachmentProvider();
    }

    @Override
    protected void registerGCM() {
        //Do nothing
    }

    @Override
    protected void retrieveAdvertisingId() {
        //Do nothing
    }

    @Override
    protected void setupAgof() {
        //Do nothing
    }

}
