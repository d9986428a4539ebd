package com.meltarix.portal.mobilemessenger.library.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.RequestCreator;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.data.Database;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.data.DynamicDataProvider;
import com.meltarix.portal.mobilemessenger.library.utils.Clock;
import com.meltarix.portal.mobilemessenger.library.utils.DrawableTintUtils;
import com.meltarix.portal.mobilemessenger.library.utils.PicassoEncrypted;
import com.meltarix.portal.mobilemessenger.library.utils.ProfilePictureLoader;
import com.meltarix.portal.mobilemessenger.library.utils.Utils;

import java.util.HashMap;

public class ChatListAdapter extends CursorAdapter {

    @NonNull
    private final Clock clock;
    @NonNull
    private final MessengerSettings messengerSettings;
    @NonNull
    private final PicassoEncrypted picassoEncrypted;
    @NonNull
    private final DatabaseConnection<CursorLoader, Cursor> databaseConnection;
    @NonNull
    private final DynamicDataProvider dynamicDataProvider;
    @NonNull
    private final LayoutInflater inflater;
    @NonNull
    private final ProfilePictureLoader profilePictureLoader;
    @NonNull
    private final Drawable clockDrawable;
    @NonNull
    private final Drawable chatPlaceholderDrawable;
    @NonNull
    private String senderMeText;
    @NonNull
    private final HashMap<String, Boolean> trustedCache;
    private final int imageHeight;
    private final int imageLayoutMargins;
    private final int generalTintColor;
    private int imageWidth;

    public ChatListAdapter(
            @NonNull final Context context,
            @NonNull final Clock clock,
            @NonNull final MessengerSettings messengerSettings,
            @NonNull final PicassoEncrypted picassoEncrypted,
            @NonNull final DatabaseConnection<CursorLoader, Cursor> databaseConnection,
            @NonNull final DynamicDataProvider dynamicDataProvider,
            @NonNull final ProfilePictureLoader profilePictureLoader) {
        super(context, null, 0);
        this.inflater = LayoutInflater.from(context);
        this.clock = clock;
        this.messengerSettings = messengerSettings;
        this.picassoEncrypted = picassoEncrypted;
        this.databaseConnection = databaseConnection;
        this.dynamicDataProvider = dynamicDataProvider;
        this.profilePictureLoader = profilePictureLoader;
        senderMeText = context.getString(R.string.sender_me);
        trustedCache = new HashMap<>();

        final Resources resources = mContext.getResources();
        imageHeight = resources.getDimensionPixelSize(R.dimen.chat_list_image_container_height);
        imageLayoutMargins = resources.getDimensionPixelSize(R.dimen.two_line_item_text_margin)
                + resources.getDimensionPixelSize(R.dimen.hSpaceSmall);
        imageWidth = 300;
        generalTintColor = Utils.getThemeColor(mContext, R.attr.generalTintColor);

        clockDrawable = DrawableTintUtils.tintDrawable(
                ContextCompat.getDrawable(context, R.drawable.ic_clock), Utils.getThemeColor(context, R.attr.tertiaryTextColor)
        );
        chatPlaceholderDrawable = DrawableTintUtils.tintDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_chat_placeholder), generalTintColor);


    }

    @Override
    public Cursor swapCursor(final Cursor newCursor) {
        trustedCache.clear();
        return super.swapCursor(newCursor);
    }

    @Override
    public void changeCursor(final Cursor cursor) {
        trustedCache.clear();
        super.changeCursor(cursor);
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        final View layout = inflater.inflate(R.layout.row_chatlist_image_2lines, parent, false);
        final ChatListViewHolder holder = new ChatListViewHolder(layout);
        holder.lastMessageTime.setCompoundDrawablesWithIntrinsicBounds(clockDrawable, null, null, null);

        layout.setTag(holder);
        // the three image previews share the row width
        imageWidth = (parent.getWidth() - imageLayoutMargins) / 3;
        return layout;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        final ChatListViewHolder holder = (ChatListViewHolder) view.getTag();
        final String sender = cursor.isNull(cursor.getColumnIndex(Database.COLUMN_SENDER)) ? null : cursor.getString(cursor.getColumnIndex(Database.COLUMN_SENDER));
        setChatImage(cursor, holder, sender);
        setChatTitle(cursor, holder);
        renderUserActiveState(holder, cursor);
        setPreviewMessage(cursor, holder, sender);
    }

    private void setChatImage(final Cursor cursor, final ChatListViewHolder holder, final String sender) {
        final String chatName = cursor.getString(cursor.getColumnIndex(Database.COLUMN_CHAT_NAME));
        final String chatType = cursor.getString(cursor.getColumnIndex(Database.COLUMN_TYPE));
        if (Chat.TYPE_USER.equals(chatType)) {
            holder.chatImage.setVisibility(View.VISIBLE);
            holder.multiUserChatImage.setVisibility(View.INVISIBLE);
            if (sender != null) {
                final String chatTitle = dynamicDataProvider.getChatTitle(chatName);
                profilePictureLoader.loadUserPicture(
                        chatName,
                        chatTitle,
                        holder.chatImage, R.dimen.two_line_item_avatar_size,
                        new ProfilePictureLoader.RequestCreatorTransformer() {
                            @Override
                            public RequestCreator transform(final RequestCreator requestCreator) {
                                return requestCreator.placeholder(chatPlaceholderDrawable);
                            }
                        }
                );
            }
        } else {
            holder.multiUserChatImage.setVisibility(View.VISIBLE);
            holder.multiUserChatImage.setImageResource(R.drawable.ic_group_chat);
            DrawableTintUtils.tintDrawable(holder.multiUserChatImage, Utils.getThemeResId(mContext, R.attr.generalTintColor));
            holder.chatImage.setVisibility(View.INVISIBLE);
        }
    }

    private void setChatTitle(final Cursor cursor, final ChatListViewHolder holder) {
        final String chatName = cursor.getString(cursor.getColumnIndex(Database.COLUMN_CHAT_NAME));

        final String title = dynamicDataProvider.getChatTitle(chatName);
        holder.chatTitle.setText(title);
        final int unreadCount = databaseConnection.getUnreadMessagesCount(chatName, messengerSettings.getUserId());

        if (unreadCount == 0) {
            holder.unreadCount.setVisibility(View.GONE);
        } else {
            holder.unreadCount.setVisibility(View.VISIBLE);
            holder.unreadCount.setText(String.valueOf(unreadCount));
        }

        if (!Chat.TYPE_GROUP.equals(cursor.getString(cursor.getColumnIndex(Database.COLUMN_TYPE)))) {
            final boolean isUserTrusted;
            if (trustedCache.containsKey(chatName)) {
                isUserTrusted = trustedCache.get(chatName);
            } else {
                isUserTrusted = databaseConnection.isUserTrusted(chatName);
            }
            trustedCache.put(chatName, isUserTrusted);
            holder.trustedIcon.setVisibility(isUserTrusted ? View.VISIBLE : View.INVISIBLE);
        } else {
            holder.trustedIcon.setVisibility(View.INVISIBLE);
        }
    }

    private void setPreviewMessage(final Cursor cursor, final ChatListViewHolder holder, final String sender) {
        final ChatMessage.Type chatMessageType = ChatMessage.Type.fromInteger(cursor.getInt(cursor.getColumnIndex(Database.COLUMN_MESSAGE_TYPE)));
        final String senderNameText = getSenderNameText(sender);
        if (sender == null) {
            holder.messagePreview.setText("");
            holder.imagesPreviewLayout.setVisibility(View.GONE);
            holder.lastMessageTime.setVisibility(View.VISIBLE);
        } else if (chatMessageType == ChatMessage.Type.TEXT) {
            String previewMessage = cursor.getString(cursor.getColumnIndex(Database.COLUMN_MESSAGE));
            previewMessage = (senderNameText + previewMessage);
            holder.messagePreview.setText(previewMessage);
            holder.imagesPreviewLayout.setVisibility(View.GONE);
            holder.lastMessageTime.setVisibility(View.VISIBLE);
        } else if (chatMessageType == ChatMessage.Type.FILE) {
            holder.imagesPreviewLayout.setVisibility(View.VISIBLE);
            loadChatImagesPreview(cursor, holder, sender, senderNameText);
            holder.lastMessageTime.setVisibility(View.VISIBLE);
        } else {
            holder.lastMessageTime.setVisibility(View.INVISIBLE);
            holder.imagesPreviewLayout.setVisibility(View.GONE);
            holder.messagePreview.setText("");
        }

        final long lastMessageTime = cursor.getLong(cursor.getColumnIndex(Database.COLUMN_CHAT_TIME));
        holder.lastMessageTime.setText(Utils.getLastMessageTimeDifferenceAsString(mContext.getResources(), clock, lastMessageTime));
    }

    private String getSenderNameText(final String sender) {
        return messengerSettings.getUserId().equals(sender) ? senderMeText
                : (sender != null ? dynamicDataProvider.getUserName(sender) + ": " : "");
    }

    private void loadChatImagesPreview(final Cursor cursor, final ChatListViewHolder holder, final String sender, String senderNameText) {
        ChatMessage.FileMediaType messageMediaType = ChatMessage.FileMediaType.fromInteger(
                cursor.getInt(cursor.getColumnIndex(Database.COLUMN_MEDIA_TYPE))
        );

        int picCount = messageMediaType == ChatMessage.FileMediaType.IMAGE ? 1 : 0;
        int videoCount = messageMediaType == ChatMessage.FileMediaType.VIDEO ? 1 : 0;
        boolean isPictureFirst = picCount > 0;

        Long messageId = cursor.getLong(cursor.getColumnIndex(Database.COLUMN_MESSAGE_ID));
        Uri imageUri = PicassoEncrypted.createImageUri(messageId, XFile.FileType.THUMBNAIL);
        loadEncryptedImage(imageUri, holder.imagePreview1);

        if (!cursor.isNull(cursor.getColumnIndex(Database.COLUMN_MESSAGE_ID_1))
                && !cursor.isNull(cursor.getColumnIndex(Database.COLUMN_MESSAGE_TYPE_1))
                && !cursor.isNull(cursor.getColumnIndex(Database.COLUMN_SENDER_1))) {

            Integer messageType = cursor.getInt(cursor.getColumnIndex(Database.COLUMN_MESSAGE_TYPE_1));
            String previousSender = cursor.getString(cursor.getColumnIndex(Database.COLUMN_SENDER_1));
            messageMediaType = ChatMessage.FileMediaType.fromInteger(
                    cursor.getInt(cursor.getColumnIndex(Database.COLUMN_MEDIA_TYPE_1))
            );

            if (sender.equals(previousSender) && messageType == ChatMessage.Type.FILE.getValue()) {
                if (messageMediaType == ChatMessage.FileMediaType.IMAGE) {
                    picCount++;
                } else if (messageMediaType == ChatMessage.FileMediaType.VIDEO) {
                    videoCount++;
                }
                imageUri = PicassoEncrypted.createImageUri(
                        cursor.getLong(cursor.getColumnIndex(Database.COLUMN_MESSAGE_ID_1)),
                        XFile.FileType.THUMBNAIL
                );
                loadEncryptedImage(imageUri, holder.imagePreview2);

                if (!cursor.isNull(cursor.getColumnIndex(Database.COLUMN_MESSAGE_ID_2))
                        && !cursor.isNull(cursor.getColumnIndex(Database.COLUMN_MESSAGE_TYPE_2))
                        && !cursor.isNull(cursor.getColumnIndex(Database.COLUMN_SENDER_2))) {

                    messageType = cursor.getInt(cursor.getColumnIndex(Database.COLUMN_MESSAGE_TYPE_2));
                    previousSender = cursor.getString(cursor.getColumnIndex(Database.COLUMN_SENDER_2));
                    messageMediaType = ChatMessage.FileMediaType.fromInteger(
                            cursor.getInt(cursor.getColumnIndex(Database.COLUMN_MEDIA_TYPE_2))
                    );

                    if (sender.equals(previousSender) && messageType == ChatMessage.Type.FILE.getValue()) {
                        if (messageMediaType == ChatMessage.FileMediaType.IMAGE) {
                            picCount++;
                        } else if (messageMediaType == ChatMessage.FileMediaType.VIDEO) {
                            videoCount++;
                        }
                        imageUri = PicassoEncrypted.createImageUri(
                                cursor.getLong(cursor.getColumnIndex(Database.COLUMN_MESSAGE_ID_2)),
                                XFile.FileType.THUMBNAIL
                        );
                        loadEncryptedImage(imageUri, holder.imagePreview3);
                    }
                }
            }
        }
        if (picCount + videoCount < 3) {
            holder.imagePreview3.setImageDrawable(null);
            if (picCount + videoCount < 2) {
                holder.imagePreview2.setImageDrawable(null);
            }
        }

        String quantityString = "";
        final Resources resources = mContext.getResources();

        if (picCount > 0 && videoCount > 0) {
            final String videos = resources.getQuantityString(R.plurals.sent_videos, videoCount, videoCount);
            final String pictures = resources.getQuantityString(R.plurals.sent_pictures, picCount, picCount);
            if (isPictureFirst) {
                quantityString = resources.getString(R.string.sent_prefix_two, pictures, videos);
            } else {
                quantityString = resources.getString(R.string.sent_prefix_two, videos, pictures);
            }
        } else if (picCount > 0) {
            final String pictures = resources.getQuantityString(R.plurals.sent_pictures, picCount, picCount);
            quantityString = resources.getString(R.string.sent_prefix_one, pictures);
        } else if (videoCount > 0) {
            final String videos = resources.getQuantityString(R.plurals.sent_videos, videoCount, videoCount);
            quantityString = resources.getString(R.string.sent_prefix_one, videos);
        }

        String previewMessage = senderNameText + quantityString;
        holder.messagePreview.setText(previewMessage);
    }

    void loadEncryptedImage(final Uri imageUri, final ImageView imageView) {
        picassoEncrypted.getPicasso()
                .load(imageUri)
                .error(R.drawable.image_load_error)
                .placeholder(R.drawable.image_placeholder)
                .resize(imageWidth, imageHeight)
                .centerCrop()
                .into(imageView);
    }

    private void renderUserActiveState(final ChatListViewHolder holder, final Cursor cursor) {
        final String chatName = cursor.getString(cursor.getColumnIndex(Database.COLUMN_CHAT_NAME));
        final String chatType = cursor.getString(cursor.getColumnIndex(Database.COLUMN_TYPE));
        if (Chat.TYPE_USER.equals(chatType)) {
            final Profile userProfile = databaseConnection.loadProfileByJid(chatName);
            holder.setGrayedOut(Profile.isInactive(userProfile));
        } else {
            holder.setGrayedOut(false);
        }
    }

    static class ChatListViewHolder {

        @NonNull
        final View itemView;
        @NonNull
        final View rowLayout;
        @NonNull
        final ImageView chatImage;
        @NonNull
        final ImageView multiUserChatImage;
        @NonNull
        final TextView chatTitle;
        @NonNull
        final TextView unreadCount;
        @NonNull
        final TextView messagePreview;
        @NonNull
        final TextView lastMessageTime;
        @NonNull
        final ViewGroup imagesPreviewLayout;
        @NonNull
        final ImageView trustedIcon;
        @NonNull
        final ImageView imagePreview1;
        @NonNull
        final ImageView imagePreview2;
        @NonNull
        final ImageView imagePreview3;

        ChatListViewHolder(@NonNull final View itemView) {
            this.itemView = itemView;
            rowLayout = itemView.findViewById(R.id.chat_row_layout);
            chatImage = (ImageView) itemView.findViewById(R.id.imgUserImage);
            multiUserChatImage = (ImageView) itemView.findViewById(R.id.imgMultiUserChat);
            chatTitle = (TextView) itemView.findViewById(R.id.txtChatName);
            unreadCount = (TextView) itemView.findViewById(R.id.unread_count);
            messagePreview = (TextView) itemView.findViewById(R.id.txtStatusMessage);
            lastMessageTime = (TextView) itemView.findViewById(R.id.last_message_time);
            imagesPreviewLayout = (ViewGroup) itemView.findViewById(R.id.messageImagesPreviewContainerLayout);
            trustedIcon = (ImageView) itemView.findViewById(R.id.trusted_icon);
            imagePreview1 = (ImageView) itemView.findViewById(R.id.messageImagePreview1);
            imagePreview2 = (ImageView) itemView.findViewById(R.id.messageImagePreview2);
            imagePreview3 = (ImageView) itemView.findViewById(R.id.messageImagePreview3);
        }

        void setGrayedOut(final boolean grayedOut) {
            rowLayout.setAlpha(grayedOut ? 0.4f : 1f);
        }
    }
}
