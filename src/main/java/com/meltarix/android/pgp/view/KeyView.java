/*
 * Custom FrameLayout that inflates the key ring row layout and fills it with one key's details.
 * Every public updateKeyRingInfo overload passes its key, name and email to update, which sets
 * texts and visibilities. viewType values 1, 2 and 3 each switch one part of the layout
 * independently, so any other value shows name and email with dates and no icons. Each constructor
 * calls init first, because update uses the cached child views.
 */
package com.meltarix.android.pgp.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltarix.android.pgp.R;
import com.meltarix.android.pgp.openpgp.PGPKeyInfoWrapper;
import com.meltarix.android.pgp.openpgp.PGPKeyRingWrapper;
import com.meltarix.android.pgp.openpgp.PGPMetaKeyWrapper;
import com.meltarix.android.pgp.utils.PgpFormattingUtil;

import java.text.SimpleDateFormat;

public class KeyView extends FrameLayout {
    private ImageView infoIcon;

    private TextView name;
    private TextView email;
    private TextView fingerprint;
    private TextView createdAt;
    private TextView expiresAt;
    private TextView revoked;
    private TextView expired;
    private TextView capabilities;

    private View expiresAtCaption;
    private View createdAtCaption;
    private View shareKeyIcon;

    /**
     * Formats dates as day, month and four-digit year separated by dots, in the default locale.
     */
    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");


    public KeyView(Context context) {
        super(context);
        init(context);
    }

    public KeyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public KeyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public KeyView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is true, so the inflated children become children of this view and
        // findViewById below can find them.
        inflater.inflate(R.layout.key_ring_view, this, true);

        infoIcon = (ImageView) findViewById(R.id.keyring_item_icon);

        name = (TextView) findViewById(R.id.keyring_item_name);
        email = (TextView) findViewById(R.id.keyring_item_email);
        fingerprint = (TextView) findViewById(R.id.keyring_item_fingerprint);
        createdAt = (TextView) findViewById(R.id.keyring_item_created_at);
        expiresAt = (TextView) findViewById(R.id.keyring_item_expires_at);
        revoked = (TextView) findViewById(R.id.keyring_item_revoked);
        expired = (TextView) findViewById(R.id.keyring_item_expired);
        capabilities = (TextView) findViewById(R.id.keyring_item_capabilities);

        expiresAtCaption = findViewById(R.id.keyring_item_expires_at_caption);
        createdAtCaption = findViewById(R.id.keyring_item_created_at_caption);

        shareKeyIcon = findViewById(R.id.keyring_item_share);
    }

    /**
     * Only the first user id is shown. With no user ids, name and email are both empty, so update
     * hides the name row and shows an empty email.
     */
    public void updateKeyRingInfo(PGPKeyRingWrapper keyRingWrapper, int viewType) {
        if (!keyRingWrapper.getUserIds().isEmpty()) {
            String userId = keyRingWrapper.getUserIds().get(0);
            final Pair<String, String> parsedUserId = PgpFormattingUtil.parseUserId(userId);
            update(keyRingWrapper.getMasterKey(), parsedUserId.first, parsedUserId.second, viewType);
        } else
            update(keyRingWrapper.getMasterKey(), "", "", viewType);
    }

    /**
     * Every branch sets visibility both ways, so when a view is updated again with another key or
     * viewType, nothing from the previous call stays visible.
     */
    private void update(PGPMetaKeyWrapper keyWrapper, String name, String email, int viewType) {
        // view type 1 shows the key capabilities instead of name and email
        if (viewType == 1) {
            capabilities.setVisibility(VISIBLE);
            StringBuilder flags = new StringBuilder();
            if (keyWrapper.isEncryptionKey())
                flags.append("e");
            if (keyWrapper.isSigningKey())
                flags.append("s");
            // A key that can both encrypt and sign shows "es"; a key with neither capability shows
            // an empty text.
            capabilities.setText(flags);
            this.name.setVisibility(GONE);
            this.email.setVisibility(GONE);
        } else {
            capabilities.setVisibility(GONE);
            this.email.setVisibility(VISIBLE);
            // An empty name hides its row, while the email row stays visible even when the email
            // is empty.
            if (TextUtils.isEmpty(name)) {
                this.name.setVisibility(GONE);
            } else {
                this.name.setVisibility(VISIBLE);
                this.name.setText(name);
            }
            this.email.setText(email);
        }

        // view type 2 hides the creation and expiry dates
        if (viewType == 2) {
            expiresAt.setVisibility(GONE);
            createdAt.setVisibility(GONE);
            createdAtCaption.setVisibility(GONE);
            expiresAtCaption.setVisibility(GONE);
        } else {
            expiresAt.setVisibility(VISIBLE);
            createdAt.setVisibility(VISIBLE);
            createdAtCaption.setVisibility(VISIBLE);
            expiresAtCaption.setVisibility(VISIBLE);
            this.createdAt.setText(format.format(keyWrapper.getCreationDate()));
            // An expiry value of 0 means the key never expires and shows the "never" string; any
            // other long value is formatted as milliseconds since the epoch.
            this.expiresAt.setText(keyWrapper.getExpiresAt() != 0 ? format.format(keyWrapper.getExpiresAt()) :
                    getResources().getString(R.string.pgp_key_view_expiry_never));
        }

        // view type 3 shows the info icon and, for private keys, the share icon
        if (viewType == 3) {
            infoIcon.setVisibility(View.VISIBLE);

            // Because the constant comes first, a null type hides the share icon and does not
            // throw.
            if ("private".equals(keyWrapper.getType())) {
                shareKeyIcon.setVisibility(VISIBLE);
            } else {
                shareKeyIcon.setVisibility(GONE);
            }
        } else {
            infoIcon.setVisibility(View.GONE);
            shareKeyIcon.setVisibility(GONE);
        }

        // The revoked and expired badges depend only on the key, never on viewType.
        revoked.setVisibility(keyWrapper.isRevoked() ? VISIBLE : GONE);
        expired.setVisibility(keyWrapper.isExpired() ? VISIBLE : GONE);
        // The fingerprint is split over two lines; 40 hex characters become two lines of five
        // groups each.
        fingerprint.setText(PgpFormattingUtil.formatHex(keyWrapper.getFingerprintEncoded(), true));
    }

    public void updateKeyRingInfo(Cursor c, int viewType) {
        // PGPKeyInfoWrapper is passed to update as the key, so it acts as a PGPMetaKeyWrapper; its
        // own name and email are used, and no user id is parsed.
        PGPKeyInfoWrapper keyInfoWrapper = new PGPKeyInfoWrapper(c);
        update(keyInfoWrapper, keyInfoWrapper.getName(), keyInfoWrapper.getEmail(), viewType);
    }

    public void updateKeyRingInfo(PGPKeyInfoWrapper keyInfoWrapper, int viewType) {
        update(keyInfoWrapper, keyInfoWrapper.getName(), keyInfoWrapper.getEmail(), viewType);
    }


}
