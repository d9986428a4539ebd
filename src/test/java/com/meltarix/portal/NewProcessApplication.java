package com.meltarix.portal;

import com.meltarix.portal.k9ui.WebdeMailApplication;

import java.lang.reflect.Field;

/**
 * The app as a new process starts it: Robolectric creates the application afresh for every test but keeps the
 * static fields of the JVM, so the singletons holding the previous test's accounts, controllers (and their
 * listeners), databases and event subscribers are dropped before the app's own start runs. Tests use it with
 * {@code @Config(application = NewProcessApplication.class)}.
 */
public class NewProcessApplication extends WebdeMailApplication {

    private static final String[] SINGLETONS = {
            "com.melletix.k9.Preferences#preferences",
            "com.melletix.k9.helper.EncryptHelper#instance",
            "com.melletix.k9.controller.RestMessagingController#inst",
            "com.melletix.k9.controller.MessagingController#inst",
            "com.meltarix.portal.adapter.UIController#instance",
            "com.meltarix.portal.ads.nma.NativeMessageAdsDatabase#instance",
            "com.meltarix.portal.k9ui.dao.DomainNamesDatabase#instance",
            "com.meltarix.portal.tracking.TrackerSingleton#mailTrackerSingleton",
            "com.meltarix.portal.helper.UASHelper#uasHelperInstance",
            "org.greenrobot.eventbus.EventBus#defaultInstance"};

    @Override
    public void onCreate() {
        try {
            for (String singleton : SINGLETONS) {
                String[] name = singleton.split("#");
                Field field = Class.forName(name[0]).getDeclaredField(name[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
