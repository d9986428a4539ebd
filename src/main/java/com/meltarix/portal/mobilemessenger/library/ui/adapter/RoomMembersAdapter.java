/*
 * Shows a room's members in a RecyclerView from a list of member JIDs, where the first entry is
 * treated as the room owner. setRoomMembers replaces the list and empties two per-JID caches:
 * display names and whether a member is a known contact. On each bind the row gets a name with an
 * optional owner suffix, a profile picture with a placeholder, and a kick button visible only to
 * the owner. It also gets an add-contact button for unknown members and reduced opacity for
 * inactive profiles. Button taps post KickRoomMemberEvent or AddUnknownContactEvent on the
 * injected event bus.
 */
package com.meltarix.portal.mobilemessenger.library.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.RequestCreator;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.data.DynamicDataProvider;
import com.meltarix.portal.mobilemessenger.library.events.AddUnknownContactEvent;
import com.meltarix.portal.mobilemessenger.library.events.KickRoomMemberEvent;
import com.meltarix.portal.mobilemessenger.library.utils.ProfilePictureLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoomMembersAdapter extends RecyclerView.Adapter<RoomMembersAdapter.ViewHolder> {

    private final LayoutInflater layoutInflater;

    private final DatabaseConnection<CursorLoader, Cursor> databaseConnection;

    private final DynamicDataProvider dynamicDataProvider;

    private final EventBus eventBus;

    private final ProfilePictureLoader profilePictureLoader;

    /**
     * Order matters: index 0 is read as the owner both for the owner label and for who may kick.
     */
    private final List<String> roomMembers;

    /**
     * Holds only names that resolved to something other than the unknown placeholder, so
     * unresolved names are looked up again on later binds.
     */
    private final Map<String, String> memberNamesCache;

    /**
     * Memoizes databaseConnection.isUserKnown per JID so a row rebinding during scrolling does not
     * query again.
     */
    private final Map<String, Boolean> knownMembers;

    private final String unknown;

    private final String owner;

    private final String me;

    private final String userId;

    public RoomMembersAdapter(Context context, LayoutInflater layoutInflater, DatabaseConnection<CursorLoader, Cursor> databaseConnection,
                              DynamicDataProvider dynamicDataProvider, EventBus eventBus, ProfilePictureLoader profilePictureLoader,
                              String userId) {
        this.layoutInflater = layoutInflater;
        this.databaseConnection = databaseConnection;
        this.dynamicDataProvider = dynamicDataProvider;
        this.eventBus = eventBus;
        this.profilePictureLoader = profilePictureLoader;
        this.userId = userId;
        roomMembers = new ArrayList<>();
        memberNamesCache = new HashMap<>();
        knownMembers = new HashMap<>();

        unknown = context.getString(R.string.unknown);
        owner = context.getString(R.string.owner);
        me = context.getString(R.string.me);
    }

    public void setRoomMembers(List<String> roomMembers) {
        // Both caches are tied to the previous list and are dropped before the new members are
        // taken in.
        memberNamesCache.clear();
        knownMembers.clear();
        this.roomMembers.clear();
        this.roomMembers.addAll(roomMembers);
        this.notifyDataSetChanged();
    }

    private boolean isUserRoomOwner() {
        // The current user owns the room only when their JID is first; an empty list yields false
        // instead of failing on get(0).
        return !roomMembers.isEmpty() && userId.equals(roomMembers.get(0));
    }

    @Override
    public RoomMembersAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(layoutInflater.inflate(R.layout.row_room_member, parent, false));
    }

    @Override
    public void onBindViewHolder(RoomMembersAdapter.ViewHolder holder, int position) {
        String memberJid = roomMembers.get(position);
        // Only the row at position 0 gets the owner suffix appended.
        String memberName = renderMemberName(holder, memberJid, position == 0);
        loadMemberImage(holder, memberJid, memberName);
        renderMemberKickButton(holder, position, memberJid);
        renderAddUnknownContactButton(holder, memberJid);
        renderMemberActiveState(holder, memberJid);
    }

    private String renderMemberName(ViewHolder holder, String memberJid, boolean isOwner) {
        String memberName;
        if (memberNamesCache.containsKey(memberJid)) {
            memberName = memberNamesCache.get(memberJid);
        } else {
            // The current user's row shows the localized "me" string instead of a looked-up name.
            if (memberJid.equals(userId)) {
                memberName = me;
            } else {
                memberName = dynamicDataProvider.getUserName(memberJid, unknown);
            }
            // Example: if getUserName returns the unknown fallback now, nothing is cached and the
            // next bind asks again, picking up the real name once it is available.
            if (!unknown.equals(memberName)) {
                memberNamesCache.put(memberJid, memberName);
            }
        }
        // Owner row example: "Alice" plus a space plus the owner string; other rows show the bare
        // name.
        holder.memberName.setText(isOwner ? memberName + " " + owner : memberName);
        return memberName;
    }

    private void loadMemberImage(ViewHolder holder, String jid, String name) {
        profilePictureLoader.loadUserPicture(jid, name, holder.memberImage,
                R.dimen.two_line_item_avatar_size, new ProfilePictureLoader.RequestCreatorTransformer() {
                    @Override
                    public RequestCreator transform(RequestCreator requestCreator) {
                        return requestCreator.placeholder(R.drawable.ic_single_chat);
                    }
                });
    }

    private void renderMemberKickButton(ViewHolder holder, int position, final String memberJid) {
        // Example: with the current user at index 0, rows 1 and up show the button and row 0 hides
        // it; if someone else is first, every row hides it.
        final boolean isVisible = isUserRoomOwner() && position > 0;
        holder.kickMemberButton.setVisibility(!isVisible ? View.GONE : View.VISIBLE);
        // The listener is set on every bind because holders are recycled and must not keep the
        // previous row's JID.
        holder.kickMemberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name comes from the cache, so it is null when the member's name was never
                // resolved.
                eventBus.post(new KickRoomMemberEvent(memberJid, memberNamesCache.get(memberJid)));
            }
        });
    }

    private void renderAddUnknownContactButton(ViewHolder holder, final String memberJid) {
        // Hidden for the current user and for anyone already known; the known check is cached per
        // JID.
        final boolean isVisible = !userId.equals(memberJid) && !isMemberKnown(memberJid);
        holder.addUnknownMemberButton.setVisibility(!isVisible ? View.GONE : View.VISIBLE);
        holder.addUnknownMemberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile is loaded at click time, not at bind time.
                eventBus.post(new AddUnknownContactEvent(databaseConnection.loadProfileByJid(memberJid)));
            }
        });
    }

    private boolean isMemberKnown(String memberJid) {
        Boolean isMemberKnown = knownMembers.get(memberJid);
        // A null entry means this JID has not been checked since the last setRoomMembers.
        if (isMemberKnown == null) {
            isMemberKnown = databaseConnection.isUserKnown(memberJid);
            knownMembers.put(memberJid, isMemberKnown);
        }
        return isMemberKnown;
    }

    private void renderMemberActiveState(ViewHolder holder, String memberJid) {
        // The user's own row is always fully opaque; other rows load the profile on each bind to
        // read the inactive flag.
        if (memberJid.equals(userId)) {
            holder.memberImage.setAlpha(1.00f);
            holder.memberName.setAlpha(1.00f);
        } else {
            Profile memberProfile = databaseConnection.loadProfileByJid(memberJid);
            // Inactive members are dimmed to 40 percent opacity on both picture and name.
            holder.memberImage.setAlpha(Profile.isInactive(memberProfile) ? 0.40f : 1.00f);
            holder.memberName.setAlpha(Profile.isInactive(memberProfile) ? 0.40f : 1.00f);
        }
    }

    @Override
    public int getItemCount() {
        return roomMembers.size();
    }

    /**
     * Looks up the row's four child views once so binding does not repeat findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView memberImage;

        TextView memberName;

        ImageButton kickMemberButton;

        ImageButton addUnknownMemberButton;

        public ViewHolder(View itemView) {
            super(itemView);
            memberImage = (ImageView) itemView.findViewById(R.id.room_member_image);
            memberName = (TextView) itemView.findViewById(R.id.room_member_name);
            kickMemberButton = (ImageButton) itemView.findViewById(R.id.room_member_kick);
            addUnknownMemberButton = (ImageButton) itemView.findViewById(R.id.room_member_unknown_add);
        }
    }
}
