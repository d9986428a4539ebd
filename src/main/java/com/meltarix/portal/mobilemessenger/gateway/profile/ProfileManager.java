/*
 * Keeps locally stored contact profiles in step with a profile backend, saving them through the
 * database connection and writing picture bytes to a picture storage. When contacts finish
 * loading, the manager submits itself to the thread pool. run then fetches profiles for one-to-one
 * chats and for user details that have none, and finally asks the backend which stored profiles
 * have newer versions and refetches those. downloadProfile and updateProfile do single-profile
 * work on the caller's thread, and every path copies the backend result through
 * updateProfileFromResult. An atomic flag stops overlapping sync runs, and waitForSyncToFinish
 * blocks on this object's monitor until run clears that flag.
 */
package com.meltarix.portal.mobilemessenger.gateway.profile;

import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.data.UserDetails;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.NoConnectionException;
import com.meltarix.portal.mobilemessenger.protocol.JuidWithVersionTO;
import com.meltarix.portal.mobilemessenger.protocol.LifecyclePlugin;
import com.meltarix.portal.mobilemessenger.protocol.ProfileTO;
import com.meltarix.portal.mobilemessenger.protocol.ProfileUpdateTO;
import com.meltarix.portal.mobilemessenger.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProfileManager implements LifecyclePlugin, Runnable {

    protected final static Logger LOG = Logger.getLogger("Profile");

    /**
     * True only while a run body is executing. It keeps two syncs from overlapping and is polled
     * by waitForSyncToFinish.
     */
    private AtomicBoolean syncThreadRunning = new AtomicBoolean();

    private final DatabaseConnection databaseConnection;

    private final ProfileBackend backend;

    private final ProfilePictureStorage<?> profilePictureStorage;

    private final ExecutorService threadPool;

    /**
     * When true, logDebug messages are written at INFO and run logs full stack traces for
     * failures.
     */
    private final boolean debug;

    public ProfileManager(ProfileBackend backend, DatabaseConnection databaseConnection,
                          ProfilePictureStorage<?> profilePictureStorage,
                          ExecutorService threadPool, boolean debug) {
        this.databaseConnection = databaseConnection;
        this.backend = backend;
        this.profilePictureStorage = profilePictureStorage;
        this.threadPool = threadPool;
        this.debug = debug;
    }

    private void logDebug(String msg) {
        if (debug) {
            LOG.info(msg);
        }
    }

    /**
     * Asks the backend for fresh profile data and updates database and picture storage.
     *
     * @param jid Profile jid
     */
    public Profile downloadProfile(String jid) throws IOException {
        // The backend request carries only the localpart, while the full jid is kept for
        // validation and the database lookup. The stored version, if any, later serves as the old
        // version whose picture file is deleted.
        JuidWithVersionTO jidTO = new JuidWithVersionTO(StringUtils.parseXmppLocalpart(jid));
        Profile existingProfile = databaseConnection.loadProfileByJid(jid);
        if (existingProfile != null) {
            jidTO.setVersion(existingProfile.getVersion());
        }
        // Returns null when the backend sends no data, and throws IllegalArgumentException for an
        // invalid jid.
        return syncProfile(jidTO, jid);
    }

    /**
     * Updates the profile for the current user.
     *
     * @param profileUpdateTO Current user profile
     * @return updated current user profile
     */
    public Profile updateProfile(ProfileUpdateTO profileUpdateTO) throws IOException {
        // Fails before any backend call, so no request is sent for a missing user.
        if (profileUpdateTO.getCurrentUserJid() == null) {
            throw new NullPointerException("Current user jid is null");
        }
        String currentUserJid = profileUpdateTO.getCurrentUserJid();
        Profile profile;
        // A null result means nothing is stored and the method returns null.
        ProfileTO profileTO = backend.updateProfile(profileUpdateTO);
        if (profileTO == null) {
            logDebug("Current user profile is not update: " + currentUserJid);
            profile = null;
        } else {
            profile = databaseConnection.loadProfileByJid(currentUserJid);
            if (profile == null) {
                profile = new Profile();
                profile.setJid(profileUpdateTO.getCurrentUserJid());
            }
            // Only the fields flagged for update are overwritten with what the caller sent, so the
            // local copy matches the request rather than whatever the backend echoed for them.
            if (profileUpdateTO.isPictureNeedUpdate()) {
                profileTO.setPicture(profileUpdateTO.getPicture());
            }
            if (profileUpdateTO.isStatusNeedUpdate()) {
                profileTO.setStatus(profileUpdateTO.getStatus());
            }
            if (profileUpdateTO.isNicknameNeedUpdate()) {
                profileTO.setNickname(profileUpdateTO.getNickname());
            }
            // The stored profile's version is passed as the old version, so the picture file named
            // after it is deleted.
            Long previousVersion = profile.getVersion();
            boolean needUpdate = updateProfileFromResult(currentUserJid, previousVersion, profileTO, profile);
            // Persisted only if the result carried at least one field. The sync timestamp set
            // inside updateProfileFromResult is not saved on its own.
            if (needUpdate) {
                databaseConnection.insertOrReplaceProfile(profile);
                logDebug("Updated current user profile "
                        + currentUserJid + " from version " + previousVersion + " to " + profile.getVersion());
            }
        }
        return profile;
    }

    @Override
    public void onConnectionOnline() {
        // nothing
    }

    /**
     * Repeated submissions are harmless, because a run that finds another sync active returns at
     * once.
     */
    @Override
    public void onGetContactsComplete() {
        logDebug("Triggering profile sync...");
        threadPool.submit(this);
    }

    @Override
    public void onConnectionClosed() {
        // nothing
    }

    @Override
    public void run() {
        // Only the thread that flips the flag from false to true does the sync. A second
        // concurrent run logs and returns without touching the flag or notifying waiters.
        boolean ok = syncThreadRunning.compareAndSet(false, true);
        if (!ok) {
            logDebug("Profile sync thread already running, exiting this instance");
        } else {
            try {
                logDebug("Profile sync thread says hi");
                List<Profile> profiles = databaseConnection.loadAllProfiles();
                logDebug("Found " + profiles.size() + " existing profiles");
                // Built once from all stored profiles. A localpart shared by two stored jids
                // throws IllegalStateException, which the general catch logs, and the whole sync
                // is abandoned.
                Map<String, Profile> profilesByJidLocalpart = createProfileByJidLocalpartMap(profiles);
                // The order matters: chats first, then user details that have neither a stored
                // profile nor one just fetched for a chat, then a version check over only the
                // profiles loaded at the start.
                List<Profile> newProfiles = syncNewProfilesForChats(profilesByJidLocalpart);
                syncNewProfilesForUserDetails(profilesByJidLocalpart, newProfiles);
                syncProfilesWithNewerVersion(profiles, profilesByJidLocalpart);
            } catch (NoConnectionException exception) {
                if (debug) {
                    LOG.log(Level.INFO, "Could not sync profiles because not connected anymore");
                }
            } catch (Exception ex) {
                if (debug) {
                    LOG.log(Level.INFO, "Could not sync profiles", ex);
                } else {
                    LOG.log(Level.INFO, "Could not sync profiles: " + ex);
                }
            } finally {
                // Clears the flag on every outcome. If something else had already cleared it,
                // IllegalStateException is thrown from the finally block.
                boolean paranoiaOK = syncThreadRunning.compareAndSet(true, false);
                if (!paranoiaOK) {
                    throw new IllegalStateException();
                }
                // Wakes threads in waitForSyncToFinish, which waits on this same monitor.
                synchronized (this) {
                    notifyAll();
                }
            }
            // Reached only when nothing escapes the finally block.
            logDebug("Syncing profiles complete");
        }
    }

    /**
     * Keys profiles by jid localpart. Two jids with equal localparts raise IllegalStateException
     * naming both.
     */
    private Map<String, Profile> createProfileByJidLocalpartMap(List<Profile> profiles) {
        Map<String, Profile> profilesByJidLocalpart = new HashMap<String, Profile>();
        for (Profile profile : profiles) {
            String jidLocalpart = StringUtils.parseXmppLocalpart(profile.getJid());
            Profile old = profilesByJidLocalpart.put(jidLocalpart, profile);
            if (old != null) {
                throw new IllegalStateException("JID localpart collision: " + profile.getJid() + " vs. " + old.getJid());
            }
        }
        return profilesByJidLocalpart;
    }

    private List<Profile> syncNewProfilesForChats(Map<String, Profile> profilesByJidLocalpart) throws IOException {
        // Chat names are treated as full jids here.
        List<Chat> chats = databaseConnection.loadChatsOneToOne();
        List<Chat> chatsWithoutProfile = new ArrayList<Chat>();
        for (Chat chat : chats) {
            String chatJidLocalpart = StringUtils.parseXmppLocalpart(chat.getName());
            if (!profilesByJidLocalpart.containsKey(chatJidLocalpart)) {
                chatsWithoutProfile.add(chat);
            }
        }

        List<Profile> newProfiles;
        if (chatsWithoutProfile.isEmpty()) {
            logDebug("All chats already have a profile");
            newProfiles = Collections.emptyList();
        } else {
            logDebug("Requesting profiles for " + chatsWithoutProfile.size() + " chats");
            newProfiles = new ArrayList<Profile>(chatsWithoutProfile.size());
            for (Chat chat : chatsWithoutProfile) {
                String chatJidLocalpart = StringUtils.parseXmppLocalpart(chat.getName());
                // The request carries no version, so no old picture is deleted. Null results are
                // dropped from the returned list.
                Profile profile = syncProfile(new JuidWithVersionTO(chatJidLocalpart), chat.getName());
                if (profile != null) {
                    newProfiles.add(profile);
                }
            }
        }
        return newProfiles;
    }

    private List<Profile> syncNewProfilesForUserDetails(Map<String, Profile> profilesByJidLocalpart,
                                                        List<Profile> newProfiles) throws IOException {
        // Profiles fetched for chats are keyed the same way, so they are not requested a second
        // time.
        Map<String, Profile> newProfileMap = createProfileByJidLocalpartMap(newProfiles);
        List<UserDetails> userDetailsList = databaseConnection.loadUserDetailsWithJids();
        List<UserDetails> userDetailsWithoutProfile = new ArrayList<UserDetails>();
        for (UserDetails userDetails : userDetailsList) {
            String jid = userDetails.getJid();
            // User details without a jid are skipped.
            if (jid != null) {
                String jidLocalpart = StringUtils.parseXmppLocalpart(jid);
                if ((!profilesByJidLocalpart.containsKey(jidLocalpart))
                        && (!newProfileMap.containsKey(jidLocalpart))) {
                    userDetailsWithoutProfile.add(userDetails);
                }
            }
        }

        List<Profile> newProfilesForUserDetails;
        if (userDetailsWithoutProfile.isEmpty()) {
            logDebug("All users already have a profile");
            newProfilesForUserDetails = Collections.emptyList();
        } else {
            logDebug("Requesting profiles for " + userDetailsWithoutProfile.size() + " users");
            newProfilesForUserDetails = new ArrayList<Profile>(userDetailsWithoutProfile.size());
            for (UserDetails userDetails : userDetailsWithoutProfile) {
                String jidLocalpart = StringUtils.parseXmppLocalpart(userDetails.getJid());
                Profile profile = syncProfile(new JuidWithVersionTO(jidLocalpart), userDetails.getJid());
                // Results are added as returned, null included.
                newProfilesForUserDetails.add(profile);
            }
        }
        return newProfilesForUserDetails;
    }

    private void syncProfilesWithNewerVersion(List<Profile> profiles,
                                              Map<String, Profile> profilesByJidLocalpart) throws IOException {
        // With no stored profiles, the backend version query is skipped entirely.
        if (!profiles.isEmpty()) {

            // Check versions
            List<JuidWithVersionTO> jidsToCheckVersion = convertToJidWithVersion(profiles);
            logDebug("Checking " + jidsToCheckVersion.size() + " JIDs for version changes");
            // The backend returns only the ids whose server version differs from the one sent.
            List<JuidWithVersionTO> jidsWithNewerVersion = backend.getProfileVersions(jidsToCheckVersion);
            logDebug(jidsWithNewerVersion.size()
                    + " of " + profiles.size() + " profiles have a newer server version");
            for (JuidWithVersionTO jidNewerVersion : jidsWithNewerVersion) {
                String jidLocalPart = jidNewerVersion.getJuid();
                // Returned ids are looked up in the localpart map. An id with no match is only
                // logged as a warning.
                Profile profile = profilesByJidLocalpart.get(jidLocalPart);
                if (profile != null) {
                    // A fresh request carries the stored version, so the picture file for that
                    // version is replaced.
                    JuidWithVersionTO jidCurrentVersion = new JuidWithVersionTO(jidLocalPart);
                    jidCurrentVersion.setVersion(profile.getVersion());
                    syncProfile(jidCurrentVersion, profile.getJid());
                } else {
                    LOG.warning("No profile for " + jidLocalPart);
                }
            }

        }
    }

    private List<JuidWithVersionTO> convertToJidWithVersion(List<Profile> profiles) {
        List<JuidWithVersionTO> jidsToQuery = new ArrayList<JuidWithVersionTO>(profiles.size());
        for (Profile profile : profiles) {
            String jid = profile.getJid();
            // Each entry pairs the profile's full jid with its stored version.
            JuidWithVersionTO to = new JuidWithVersionTO(jid);
            to.setVersion(profile.getVersion());
            jidsToQuery.add(to);
        }
        return jidsToQuery;
    }

    private Profile syncProfile(JuidWithVersionTO jid, String fullJid) throws IOException {
        // Validation happens before any backend call. The exception message is the rejected jid.
        if (!StringUtils.isValidJid(fullJid)) {
            throw new IllegalArgumentException(fullJid);
        }

        Profile profile;
        ProfileTO profileTO = backend.getProfile(jid);
        if (profileTO == null) {
            logDebug("Profile NOT updated: " + fullJid);
            profile = null;
        } else {
            // Loads by full jid. A new Profile is created only when none is stored, so unchanged
            // fields of an existing profile are kept.
            profile = databaseConnection.loadProfileByJid(fullJid);
            if (profile == null) {
                profile = new Profile();
                profile.setJid(fullJid);
            }
            Long previousVersion = profile.getVersion();
            // The old version comes from the request, not the stored profile. For chat and
            // user-detail requests it is unset, so no picture is deleted.
            boolean hasUpdates = updateProfileFromResult(fullJid, jid.getVersion(), profileTO, profile);
            if (hasUpdates) {
                databaseConnection.insertOrReplaceProfile(profile);
                logDebug("Updated profile "
                        + profile.getId() + "/" + profile.getJid()
                        + " from version " + previousVersion + " to " + profile.getVersion());
            }
        }
        return profile;
    }

    private boolean updateProfileFromResult(String fullJid,
                                            Long oldVersion,
                                            ProfileTO profileTO,
                                            Profile profile) throws IOException {
        // A null last-online date in the result clears the stored timestamp instead of keeping the
        // old one.
        Long noTimestamp = null;
        boolean hasUpdates = false;
        // Each block copies a field only if the result says it is present. hasUpdates turns true
        // when any one is present.
        if (profileTO.hasNickname()) {
            profile.setNickname(profileTO.getNickname());
            hasUpdates = true;
        }
        if (profileTO.hasPhone()) {
            profile.setPhone(profileTO.getPhone());
            hasUpdates = true;
        }
        // A present picture that is empty, null or lacks a version still deletes the old file and
        // sets the local file to null.
        if (profileTO.hasPicture()) {
            String profileUri = updateProfilePictureStorage(
                    fullJid, oldVersion, profileTO.hasVersion() ? Long.valueOf(profileTO.getVersion()) : null,
                    profileTO.getPicture());
            profile.setPictureLocalFile(profileUri);
            hasUpdates = true;
        }
        if (profileTO.hasStatus()) {
            profile.setStatus(profileTO.getStatus());
            hasUpdates = true;
        }
        if (profileTO.hasEnabled()) {
            profile.setEnabled(profileTO.isEnabled());
            hasUpdates = true;
        }
        if (profileTO.hasTimestampLastOnline()) {
            Date lastOnline = profileTO.getTimestampLastOnline();
            profile.setTimestampLastOnline(lastOnline != null ? Long.valueOf(lastOnline.getTime()) : noTimestamp);
            hasUpdates = true;
        }
        if (profileTO.hasVersion()) {
            profile.setVersion(profileTO.getVersion());
            hasUpdates = true;
        }
        // The sync time is always set on the object, but callers save it only when hasUpdates is
        // true.
        profile.setTimestampLastSynchronization(System.currentTimeMillis());
        return hasUpdates;
    }

    private String updateProfilePictureStorage(String localJid, Long oldVersion, Long newVersion,
                                               byte[] pictureBytes) throws IOException {
        // Files are named jid, underscore, version. For example, jid "bob@host" with old version 3
        // deletes "bob@host_3". The delete result is ignored.
        if (oldVersion != null) {
            String oldFileName = localJid + "_" + oldVersion;
            profilePictureStorage.deletePicture(oldFileName);
        }
        String pictureFileName;
        // A new file is written only when there is both a new version and non-empty bytes. Equal
        // old and new versions delete the file and then write it again under the same name.
        if ((newVersion != null) && (pictureBytes != null) && (pictureBytes.length > 0)) {
            String newFileName = localJid + "_" + newVersion;
            // The identifier returned by the storage is turned into a string and saved as the
            // profile's local picture file.
            pictureFileName = profilePictureStorage.storePicture(newFileName, pictureBytes).toString();
        } else {
            pictureFileName = null;
        }
        return pictureFileName;
    }

    /**
     * The deadline is fixed once, and the loop recomputes the remaining time after every wake-up,
     * since wait can return early. For example, with a timeout of 500 ms and a wake-up after 200
     * ms, it waits up to 300 ms more. A zero or negative timeout never waits.
     */
    public synchronized boolean waitForSyncToFinish(int timeoutMillis) throws InterruptedException {
        long waitUntil = System.currentTimeMillis() + timeoutMillis;
        while (syncThreadRunning.get()) {
            long toWait = waitUntil - System.currentTimeMillis();
            if (toWait <= 0) {
                break;
            }
            logDebug("Waiting for sync to finish for max " + toWait + " ms");
            wait(toWait);
        }
        boolean finished;
        // The flag is read again, not taken from why the loop ended. It returns true if no sync is
        // running, including when none ever started, and false on timeout.
        if (!syncThreadRunning.get()) {
            finished = true;
        } else {
            finished = false;
        }
        logDebug("Waiting for sync to finish returns " + finished);
        return finished;
    }

}
