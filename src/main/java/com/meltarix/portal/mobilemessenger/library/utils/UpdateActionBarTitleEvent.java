/*
 * Immutable value carrying a new action bar title, with no behaviour beyond holding the string.
 */
package com.meltarix.portal.mobilemessenger.library.utils;

public class UpdateActionBarTitleEvent {

    private final String title;

    public UpdateActionBarTitleEvent(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
