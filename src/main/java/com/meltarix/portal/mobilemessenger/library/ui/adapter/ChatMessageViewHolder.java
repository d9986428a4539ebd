/*
 * Holds the subviews of one chat message row, looked up once from the row's root view, and also
 * acts as a Picasso Target so an image load updates the row directly. The constructor decides
 * which views exist: own messages get resend, acknowledgement and delete controls, while other
 * people's get author and avatar views. A row whose layout has a chat_cell text view gets no image
 * views; otherwise the image, progress and play views are looked up. The load callbacks use
 * progressBar and imageView without null checks, so only image rows should be used as load
 * targets.
 */
package com.meltarix.portal.mobilemessenger.library.ui.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.meltarix.portal.mobilemessenger.library.R;

import github.ankushsachdeva.emojicon.EmojiconTextView;

public class ChatMessageViewHolder implements Target {

    /**
     * Alpha used by setTransparent for dimmed messages; 0.3 leaves the view 30% opaque.
     */
    public static final float OPACITY_SEMI_TRANSPARENT = 0.3f;

    @NonNull
    public final TextView txtHeaderDate;
    @NonNull
    public final TextView messageTime;
    @Nullable
    public final ImageButton resendMessage;
    @Nullable
    public final EmojiconTextView textView;
    @Nullable
    public final TextView acknowledged;
    @Nullable
    public final ImageView imageView;
    @Nullable
    public final View progressBar;
    @Nullable
    public final ImageView play;
    @Nullable
    public final View videoProgressBar;
    @Nullable
    public final TextView messageAuthor;
    @Nullable
    public final ImageButton deleteMessage;
    @Nullable
    public final ImageView imgUserImage;
    public final boolean isSelf;
    /**
     * Unlike the view fields this is mutable, so the holder can be tagged with whichever message
     * it currently shows; it stays 0 until set.
     */
    private long messageId;

    public ChatMessageViewHolder(@NonNull final View itemView, final boolean isSelf) {
        this.isSelf = isSelf;
        txtHeaderDate = (TextView) itemView.findViewById(R.id.txtHeaderDate);
        messageTime = (TextView) itemView.findViewById(R.id.message_time);
        if (isSelf) {
            resendMessage = (ImageButton) itemView.findViewById(R.id.resend_message);
            acknowledged = (TextView) itemView.findViewById(R.id.txtAcknowledged);
            deleteMessage = (ImageButton) itemView.findViewById(R.id.delete_message);
            messageAuthor = null;
            imgUserImage = null;
        } else {
            messageAuthor = (TextView) itemView.findViewById(R.id.message_author);
            imgUserImage = (ImageView) itemView.findViewById(R.id.imgUserImage);
            resendMessage = null;
            acknowledged = null;
            deleteMessage = null;
        }
        textView = (EmojiconTextView) itemView.findViewById(R.id.chat_cell);
        // A null textView marks an image row, so the text and image fields are never both set.
        if (textView != null) {
            imageView = null;
            progressBar = null;
            play = null;
            videoProgressBar = null;
        } else {
            imageView = (ImageView) itemView.findViewById(R.id.chat_image);
            progressBar = itemView.findViewById(R.id.progressBar);
            play = (ImageView) itemView.findViewById(R.id.play);
            videoProgressBar = itemView.findViewById(R.id.progressVideo);
        }
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(final long messageId) {
        this.messageId = messageId;
    }

    @Override
    public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
        // INVISIBLE keeps the progress bar's space in the layout, unlike GONE.
        progressBar.setVisibility(View.INVISIBLE);
        // Clears the side-specific placeholder background set in onPrepareLoad so it does not show
        // around the bitmap.
        imageView.setBackgroundResource(android.R.color.transparent);
        imageView.setImageBitmap(bitmap);
    }

    @Override
    public void onBitmapFailed(final Drawable errorDrawable) {
        progressBar.setVisibility(View.INVISIBLE);
        // The placeholder background from onPrepareLoad stays behind the error drawable.
        imageView.setImageDrawable(errorDrawable);
    }

    @Override
    public void onPrepareLoad(final Drawable placeHolderDrawable) {
        progressBar.setVisibility(View.VISIBLE);
        // Own and partner messages get different placeholder backgrounds while loading.
        imageView.setBackgroundResource(isSelf ? R.drawable.placeholder_self : R.drawable.placeholder_partner);
        imageView.setImageDrawable(placeHolderDrawable);
    }

    public void setTransparent(final boolean transparent) {
        // Null checks are needed because at most one of textView and imageView is set for a row.
        if (textView != null) {
            textView.setAlpha(transparent ? OPACITY_SEMI_TRANSPARENT : 1f);
        }

        if (imageView != null) {
            imageView.setAlpha(transparent ? OPACITY_SEMI_TRANSPARENT : 1f);
        }
    }
}
