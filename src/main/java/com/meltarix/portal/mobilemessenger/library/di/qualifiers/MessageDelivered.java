package com.meltarix.portal.mobilemessenger.library.di.qualifiers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

/**
 * Qualifies the message delivered event.
 */
@Qualifier
@Retention(RetentionPolicy.RUNTIME)
public @interface MessageDelivered {
}
