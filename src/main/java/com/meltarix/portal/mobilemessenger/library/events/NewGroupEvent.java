package com.meltarix.portal.mobilemessenger.library.events;

/**
 * The user named a new group; its members are picked next.
 */
public class NewGroupEvent {
    public final String name;

    public NewGroupEvent(String name) {
        this.name = name;
    }
}
