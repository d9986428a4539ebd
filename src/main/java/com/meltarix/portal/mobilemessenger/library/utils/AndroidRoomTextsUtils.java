/*
 * Builds the user-visible texts for group rooms: a room name from participant JIDs, and status
 * lines for membership changes, ownership changes or a rename. Every text comes from Android
 * string resources. Names of other participants come from the DynamicDataProvider, while the
 * current user's JID is read from MessengerSettings on each comparison and is either shown as the
 * "you" string or left out. For status messages, composeStatusMessageFor splits the JID-to-change
 * map into one list per change kind and renders each list as a text. It then joins the non-empty
 * texts with newlines in a fixed order: added, left, owner changed.
 */
package com.meltarix.portal.mobilemessenger.library.utils;

import android.content.Context;
import android.util.Log;

import com.meltarix.portal.mobilemessenger.gateway.AnalyticsTrackerInstance;
import com.meltarix.portal.mobilemessenger.gateway.rooms.RoomStatusMessage;
import com.meltarix.portal.mobilemessenger.gateway.rooms.RoomTextsUtils;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.data.DynamicDataProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Android implementation of RoomTextsUtils that builds room names and status texts from string
 * resources. The current user's JID is read from the settings at each use: the protocol holding
 * this object may be built before the user has registered.
 */
public class AndroidRoomTextsUtils implements RoomTextsUtils {

    /**
     * Source of every string resource used to format names and messages.
     */
    private final Context context;
    /**
     * Resolves a JID to a display name for any non-null participant other than the current user.
     */
    private final DynamicDataProvider dynamicDataProvider;
    /**
     * Holds the current user's JID; it is queried on each comparison instead of being cached in a
     * field.
     */
    private final MessengerSettings messengerSettings;

    @Inject
    public AndroidRoomTextsUtils(Context context, MessengerSettings messengerSettings,
                                 DynamicDataProvider dynamicDataProvider) {
        this.context = context;
        this.dynamicDataProvider = dynamicDataProvider;
        this.messengerSettings = messengerSettings;
    }

    /**
     * The current user never counts toward the name. With participants [me, a, b, c], the other
     * names are sorted case-insensitively, and the "more participants" string gets the first name
     * and 2, the number of the others. With [me, a, b], both names go into the string named for
     * three participants, which counts the user. With [me, a], the room name is just a's name.
     */
    @Override
    public String composeRoomName(List<String> participants) {
        List<String> participantNames = queryParticipantNamesWithoutUser(participants);
        String roomName;
        if (participantNames.isEmpty()) {
            // The exception is only built to log and report this case with its participant count;
            // it is not thrown. The room gets an empty name, for example when the list holds only
            // the current user or is empty.
            Exception exception = new Exception("No participant names - participant count: " + participants.size());
            Log.e("Rooms", "Could not compose room name", exception);
            AnalyticsTrackerInstance.trackException(exception);
            roomName = "";
        } else if (participantNames.size() == 1) {
            roomName = participantNames.get(0);
        } else {
            // Sorting makes the name independent of the order in which participants arrive.
            Collections.sort(participantNames, String.CASE_INSENSITIVE_ORDER);
            roomName = participantNames.size() == 2 ? context.getString(R.string.room_name_three_participants,
                    participantNames.get(0), participantNames.get(1))
                    : context.getString(R.string.room_name_more_participants, participantNames.get(0),
                    participantNames.size() - 1);
        }
        return roomName;
    }

    /**
     * Keeps the input order; each JID other than the user's is mapped to one display name, so a
     * null JID becomes the "unknown" string.
     */
    private List<String> queryParticipantNamesWithoutUser(List<String> participants) {
        List<String> result = new ArrayList<>();
        for (String participantJid : participants) {
            // A null participant JID does not match the user and is passed on to the name lookup.
            // The user's JID must not be null, because equals() is called on it for every participant.
            if (!messengerSettings.getUserId().equals(participantJid)) {
                result.add(queryParticipantName(participantJid));
            }
        }
        return result;
    }

    /**
     * Checks in order: the user's own JID gives the "you" string, a null JID gives the "unknown"
     * string, and anything else gives the provider's user name.
     */
    private String queryParticipantName(String participantJid) {
        return messengerSettings.getUserId().equals(participantJid) ? context.getString(R.string.you)
                : participantJid == null ? context.getString(R.string.unknown) : dynamicDataProvider.getUserName(participantJid);
    }

    /**
     * Change kinds with no entries yield empty texts that concatMessages drops. A map with only
     * MEMBER_LEFT entries gives just the left line, and an empty map gives an empty string.
     */
    @Override
    public String composeStatusMessageFor(Map<String, RoomStatusMessage.AffiliationChange> affiliationChanges) {
        List<String> participantsAdded = groupByAffiliationChange(affiliationChanges,
                RoomStatusMessage.AffiliationChange.MEMBER_ADDED);
        String participantsAddedMessage = statusMessageForAffiliationChange(
                RoomStatusMessage.AffiliationChange.MEMBER_ADDED, participantsAdded);

        List<String> participantsLeft = groupByAffiliationChange(affiliationChanges,
                RoomStatusMessage.AffiliationChange.MEMBER_LEFT);
        String participantsLeftMessage = statusMessageForAffiliationChange(
                RoomStatusMessage.AffiliationChange.MEMBER_LEFT, participantsLeft);

        List<String> ownersChanged = groupByAffiliationChange(affiliationChanges,
                RoomStatusMessage.AffiliationChange.OWNER_CHANGED);
        String ownersChangedMessage = statusMessageForAffiliationChange(
                RoomStatusMessage.AffiliationChange.OWNER_CHANGED, ownersChanged);

        return concatMessages(participantsAddedMessage, participantsLeftMessage, ownersChangedMessage);
    }

    /**
     * Zero JIDs give an empty text and one JID gives a single-user sentence. With several JIDs,
     * each new owner gets a sentence on its own line, while added or left members share one
     * sentence. For that shared sentence the sorted names are split: the last two fill the
     * two-name string, and any earlier ones are prepended with commas.
     */
    private String statusMessageForAffiliationChange(RoomStatusMessage.AffiliationChange affiliationChange,
            List<String> participantJids) {
        String statusMessage;
        if (participantJids.isEmpty()) {
            statusMessage = "";
        } else if (participantJids.size() == 1) {
            statusMessage = affiliationChangeStatusSingleUser(affiliationChange, participantJids.get(0));
        } else {
            switch (affiliationChange) {
                case OWNER_CHANGED: {
                    // Line order follows the map's key iteration order, as passed on by
                    // groupByAffiliationChange.
                    String[] statusMessages = new String[participantJids.size()];
                    for (int i = 0; i < participantJids.size(); i++) {
                        statusMessages[i] = affiliationChangeStatusSingleUser(affiliationChange, participantJids.get(i));
                    }
                    statusMessage = concatMessages(statusMessages);
                    break;
                }
                case MEMBER_ADDED:
                case MEMBER_LEFT: {
                    List<String> participantNames = queryAndSortParticipantNames(participantJids);
                    // At least two names exist here, because the list had more than one JID and
                    // every JID yields exactly one name (the user's as the "you" string).
                    String lastParticipantName = participantNames.get(participantNames.size() - 1);
                    String secondToLastParticipantName = participantNames.get(participantNames.size() - 2);
                    StringBuilder statusMessageBase = createAffiliationChangeMessageBase(affiliationChange,
                            secondToLastParticipantName, lastParticipantName);
                    // Example: names [you, Ann, Bob, Cid] give the two-name text for Bob and Cid,
                    // and "you, Ann, " is then placed before it.
                    if (participantNames.size() > 2) {
                        appendParticipantNamesInFront(statusMessageBase, participantNames);
                    }
                    statusMessage = statusMessageBase.toString();
                    break;
                }
                default:
                    statusMessage = "";
                    break;
            }
        }
        return statusMessage;
    }

    /**
     * Uses the case-sensitive natural String order, unlike composeRoomName. Every JID must be
     * non-null here, since equals() is called on each one.
     */
    private List<String> queryAndSortParticipantNames(List<String> participantJids) {
        List<String> participantNames = new ArrayList<>(participantJids.size());
        boolean containsUser = false;
        for (String participantJid : participantJids) {
            if (participantJid.equals(messengerSettings.getUserId())) {
                containsUser = true;
            } else {
                participantNames.add(queryParticipantName(participantJid));
            }
        }
        Collections.sort(participantNames);
        // The current user goes in front, ahead of the sorted names of the other participants.
        if (containsUser) {
            participantNames.add(0, context.getString(R.string.you));
        }
        return participantNames;
    }

    /**
     * The JID must be non-null. The current user gets a second-person text with no name; others
     * get a text with their resolved name.
     */
    private String affiliationChangeStatusSingleUser(RoomStatusMessage.AffiliationChange affiliationChange,
            String participantJid) {
        String statusMessage;
        if (participantJid.equals(messengerSettings.getUserId())) {
            statusMessage = affiliationChangeStatusCurrentUser(affiliationChange);
        } else {
            String participantName = queryParticipantName(participantJid);
            statusMessage = affiliationChangeStatusParticipant(participantName, affiliationChange);
        }
        return statusMessage;
    }

    /**
     * Each of the three change kinds has one fixed text for the user. MEMBER_LEFT uses the string
     * named room_you_kicked.
     */
    private String affiliationChangeStatusCurrentUser(RoomStatusMessage.AffiliationChange affiliationChange) {
        String statusMessage;
        switch (affiliationChange) {
            case OWNER_CHANGED:
                statusMessage = context.getString(R.string.room_you_new_owner);
                break;
            case MEMBER_ADDED:
                statusMessage = context.getString(R.string.room_you_invited);
                break;
            case MEMBER_LEFT:
                statusMessage = context.getString(R.string.room_you_kicked);
                break;
            default:
                // Reached only for a kind other than the three above;
                // statusMessageForAffiliationChange is only given those three, so it never passes
                // another.
                throw new IllegalArgumentException(
                        "Unknown " + RoomStatusMessage.AffiliationChange.class.getSimpleName()
                                + ": " + affiliationChange);
        }
        return statusMessage;
    }

    private String affiliationChangeStatusParticipant(String participantName,
            RoomStatusMessage.AffiliationChange affiliationChange) {
        String statusMessage;
        switch (affiliationChange) {
            case OWNER_CHANGED:
                statusMessage = context.getString(R.string.room_member_new_owner, participantName);
                break;
            case MEMBER_ADDED:
                statusMessage = context.getString(R.string.room_member_invited, participantName);
                break;
            case MEMBER_LEFT:
                statusMessage = context.getString(R.string.room_member_left, participantName);
                break;
            default:
                throw new IllegalArgumentException(
                        "Unknown " + RoomStatusMessage.AffiliationChange.class.getSimpleName()
                                + ": " + affiliationChange);
        }
        return statusMessage;
    }

    /**
     * For any change kind other than MEMBER_ADDED or MEMBER_LEFT, the builder stays empty. A
     * builder is returned so that further names can be prepended to it.
     */
    private StringBuilder createAffiliationChangeMessageBase(RoomStatusMessage.AffiliationChange affiliationChange,
                                                             String firstParticipantName, String secondParticipantName) {
        StringBuilder statusMessageBase = new StringBuilder();
        if (affiliationChange == RoomStatusMessage.AffiliationChange.MEMBER_ADDED) {
            statusMessageBase.append(context.getString(R.string.room_members_multiple_invited, firstParticipantName,
                    secondParticipantName));
        } else if (affiliationChange == RoomStatusMessage.AffiliationChange.MEMBER_LEFT) {
            statusMessageBase.append(context.getString(R.string.room_members_multiple_left, firstParticipantName,
                    secondParticipantName));
        }
        return statusMessageBase;
    }

    /**
     * Rewrites the builder in place: every name except the last two, each followed by ", ", goes
     * before the existing text. It is only called when there are more than two names.
     */
    private void appendParticipantNamesInFront(StringBuilder messageBase, List<String> participantNames) {
        StringBuilder participantNameBuilders = new StringBuilder();
        for (int i = 0; i < participantNames.size() - 2; i++) {
            participantNameBuilders.append(participantNames.get(i)).append(", ");
        }
        // StringBuilder has no prepend, so the prefix is built separately, the original content is
        // appended to it, and the result is copied back.
        participantNameBuilders.append(messageBase);
        messageBase.delete(0, messageBase.length());
        messageBase.append(participantNameBuilders);
    }

    /**
     * Returns the JIDs mapped to the given kind, in the map's key iteration order; a key whose
     * value is null matches none of the kinds passed in.
     */
    private static List<String> groupByAffiliationChange(Map<String, RoomStatusMessage.AffiliationChange> affiliationChanges,
                                                         RoomStatusMessage.AffiliationChange affiliationChange) {
        List<String> result = new ArrayList<>();
        for (String participantJid : affiliationChanges.keySet()) {
            RoomStatusMessage.AffiliationChange participantAffiliationChange = affiliationChanges.get(participantJid);
            if (participantAffiliationChange == affiliationChange) {
                result.add(participantJid);
            }
        }
        return result;
    }

    /**
     * Null and empty messages are skipped and the rest are joined by one newline each: ("A", "",
     * null, "B") gives "A\nB".
     */
    private static String concatMessages(String... messages) {
        StringBuilder builder = new StringBuilder();
        for (String message : messages) {
            if (message != null && !message.isEmpty()) {
                builder.append(message).append('\n');
            }
        }
        // Every appended message ends with a newline, so this removes the one after the last
        // message and leaves an empty builder untouched.
        if (builder.length() > 0 && builder.charAt(builder.length() - 1) == '\n') {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }

    /**
     * The new name is inserted into the rename string as given.
     */
    @Override
    public String composeStatusMessageFor(String newRoomName) {
        return context.getString(R.string.room_name_changed, newRoomName);
    }

}
