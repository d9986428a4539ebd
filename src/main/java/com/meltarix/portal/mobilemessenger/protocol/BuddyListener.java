package com.meltarix.portal.mobilemessenger.protocol;

import java.util.List;

/**
 * Result of an agenda request: the server's buddy list version and the buddies, which are null
 * when only the version was asked for.
 */
public interface BuddyListener {

    void onSuccess(String version, List<Buddy> buddies);

    void onError(Throwable error);
}
