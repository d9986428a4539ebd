package com.melletix.k9;

/**
 * What every account shows in lists: its id, address and description.
 */
public interface BaseAccount {
    String getUuid();

    String getEmail();

    String getDescription();
}
