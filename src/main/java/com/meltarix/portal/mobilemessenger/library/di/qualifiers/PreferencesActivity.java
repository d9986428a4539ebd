package com.meltarix.portal.mobilemessenger.library.di.qualifiers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

/**
 * Qualifies the class of the activity that shows the preferences screen.
 */
@Qualifier
@Retention(RetentionPolicy.RUNTIME)
public @interface PreferencesActivity {
}
