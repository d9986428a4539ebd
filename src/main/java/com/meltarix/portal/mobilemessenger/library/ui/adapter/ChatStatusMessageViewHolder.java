package com.meltarix.portal.mobilemessenger.library.ui.adapter;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.meltarix.portal.mobilemessenger.library.R;

/**
 * Holder of a status row (e.g. "X joined the group"), which has no bubble and no sender.
 */
public class ChatStatusMessageViewHolder extends ChatMessageViewHolder {

    @NonNull
    public final TextView statusText;

    public ChatStatusMessageViewHolder(@NonNull final View itemView) {
        super(itemView, false);
        statusText = (TextView) itemView.findViewById(R.id.status_text);
    }
}
