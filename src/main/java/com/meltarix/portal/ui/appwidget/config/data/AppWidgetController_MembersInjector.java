/*
 * Dagger MembersInjector for AppWidgetController. It fills the controller's database and context
 * fields from the providers it was built with. Each injectMembers call asks the providers again,
 * so scoping is left to them.
 */
package com.meltarix.portal.ui.appwidget.config.data;

import android.content.Context;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
        "unchecked",
        "rawtypes",
})
public final class AppWidgetController_MembersInjector implements MembersInjector<AppWidgetController> {
    private final Provider<AppWidgetDatabase> databaseProvider;

    private final Provider<Context> contextProvider;

    public AppWidgetController_MembersInjector(
            Provider<AppWidgetDatabase> databaseProvider, Provider<Context> contextProvider) {
        // These asserts check the arguments only when assertions are enabled. Otherwise a null
        // provider is kept and fails later inside injectMembers.
        assert databaseProvider != null;
        this.databaseProvider = databaseProvider;
        assert contextProvider != null;
        this.contextProvider = contextProvider;
    }

    @Override
    public void injectMembers(final AppWidgetController instance) {
        // An explicit check gives a clear message instead of a bare NullPointerException on the
        // field write.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.database = databaseProvider.get();
        instance.context = contextProvider.get();
    }

    public static MembersInjector<AppWidgetController> create(
            Provider<AppWidgetDatabase> databaseProvider, Provider<Context> contextProvider) {
        return new AppWidgetController_MembersInjector(databaseProvider, contextProvider);
    }
}
