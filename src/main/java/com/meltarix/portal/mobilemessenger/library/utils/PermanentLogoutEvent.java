package com.meltarix.portal.mobilemessenger.library.utils;

/**
 * The server logged the user out for good; the registration screen has to be shown again.
 */
public class PermanentLogoutEvent {
}
