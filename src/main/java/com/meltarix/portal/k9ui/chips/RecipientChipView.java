/*
 * Shows one recipient as a chip with a profile picture, a name and a remove marker. The selected
 * flag is stored in the Recipient rather than in the view, so the view's selection methods read
 * and write through it. The marker's visibility follows that flag. Construction first injects the
 * picture loader through MessengerModule's component and then inflates the layout, so the loader
 * is set before init uses it. Recipient is Parcelable, so a list of chips can be saved and rebuilt
 * with their selection intact.
 */
package com.meltarix.portal.k9ui.chips;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.RequestCreator;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.utils.ProfilePictureLoader;

import javax.inject.Inject;

/**
 * The only constructor takes a Recipient and has no AttributeSet form, so the chip cannot be
 * inflated from XML; the lint suppression covers that.
 */
@SuppressLint("ViewConstructor")
public class RecipientChipView extends LinearLayout {

    /**
     * Null until the injection at the start of init; the picture load below depends on it.
     */
    @Inject
    ProfilePictureLoader profilePictureLoader;
    private Recipient recipient;
    private View recipientRemoveView;

    /**
     * Package-private, so chips are created in code within this package, as
     * RecipientsContainer.addChip does.
     */
    RecipientChipView(Context context, Recipient recipient) {
        super(context);
        this.recipient = recipient;
        init();
    }

    private void init() {
        // Must run before loadUserPicture, which dereferences profilePictureLoader.
        MessengerModule.INSTANCE.getLibComponent().inject(this);

        inflate(getContext(), R.layout.view_recipient_chip, this);

        ImageView recipientImageView;
        TextView recipientNameView;
        String recipientId;

        // The picture is keyed by jid when there is one; a recipient with no jid, e.g. one known
        // only by phone number, is looked up by its phoneNumber instead.
        if (recipient.jid != null) {
            recipientId = recipient.jid;
        } else {
            recipientId = recipient.phoneNumber;
        }

        recipientImageView = findViewById(R.id.recipient_image);
        // The transformer adds the single-chat icon as a Picasso placeholder, which is shown until
        // the real picture loads.
        profilePictureLoader.loadUserPicture(recipientId, recipientImageView, R.dimen.chip_height, new ProfilePictureLoader.RequestCreatorTransformer() {
            @Override
            public RequestCreator transform(RequestCreator requestCreator) {
                return requestCreator.placeholder(R.drawable.ic_single_chat);
            }
        });

        recipientNameView = findViewById(R.id.recipient_name);
        recipientNameView.setText(recipient.name);

        recipientRemoveView = findViewById(R.id.recipient_remove);
        // The marker starts visible only when the recipient arrives already selected, e.g. one
        // rebuilt from a parcel whose selected int was 1.
        recipientRemoveView.setVisibility(recipient.isSelected() ? VISIBLE : GONE);
    }

    /**
     * Does not call super, so View's own selected state and drawable state stay unchanged; only
     * the recipient's flag and the marker's visibility change.
     */
    @Override
    public void setSelected(boolean selected) {
        recipient.setSelected(selected);
        recipientRemoveView.setVisibility(selected ? VISIBLE : GONE);
    }

    @Override
    public boolean isSelected() {
        return recipient.isSelected();
    }

    public Recipient getRecipient() {
        return recipient;
    }

    /**
     * equals and hashCode cover name, image, jid and phoneNumber but not selected, so a selected
     * and an unselected copy of the same person compare equal.
     */
    public static class Recipient implements Parcelable {
        public final String name;
        public final String image;
        public final String jid;
        public final String phoneNumber;

        private boolean selected;

        public static final Creator<Recipient> CREATOR = new Creator<Recipient>() {
            @Override
            public Recipient createFromParcel(Parcel source) {
                return new Recipient(source);
            }

            @Override
            public Recipient[] newArray(int size) {
                return new Recipient[size];
            }
        };

        public Recipient(String name, String image, String jid, String phoneNumber) {
            this.name = name;
            this.image = image;
            this.jid = jid;
            this.phoneNumber = phoneNumber;
        }

        /**
         * Reads the fields in the exact order writeToParcel writes them; any change to one method
         * needs the same change in the other.
         */
        private Recipient(Parcel in) {
            name = in.readString();
            image = in.readString();
            jid = in.readString();
            phoneNumber = in.readString();
            // Any positive int counts as selected; the writer only ever stores 1 or 0.
            selected = in.readInt() > 0;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(image);
            dest.writeString(jid);
            dest.writeString(phoneNumber);
            dest.writeInt(selected ? 1 : 0);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Recipient user = (Recipient) o;

            // name is dereferenced directly, so it is assumed non-null; the other three fields are
            // compared null-safely, with two nulls counting as equal.
            return name.equals(user.name) &&
                    (image != null ? image.equals(user.image) : user.image == null) &&
                    (jid != null ? jid.equals(user.jid) : user.jid == null) &&
                    (phoneNumber != null ? phoneNumber.equals(user.phoneNumber) : user.phoneNumber == null);
        }

        @Override
        public int hashCode() {
            // Same fields as equals, combined with the usual multiplier of 31; a null field adds
            // 0. Leaving out selected keeps the hash consistent with equals.
            int result = name.hashCode();
            result = 31 * result + (image != null ? image.hashCode() : 0);
            result = 31 * result + (jid != null ? jid.hashCode() : 0);
            result = 31 * result + (phoneNumber != null ? phoneNumber.hashCode() : 0);
            return result;
        }
    }
}
