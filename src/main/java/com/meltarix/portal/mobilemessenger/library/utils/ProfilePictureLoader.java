/*
 * Shows a user's avatar in an ImageView. If the database holds a picture URL for the user, the
 * picture is loaded through the Picasso instance from PicassoEncrypted and passed through a
 * caller-supplied transformer. Otherwise a round letter avatar is drawn from the user's name. The
 * shorter overloads fill in the identity transformer and a name looked up from the database, and
 * all of them end in the five-argument method. A name equal to the user's own profile phone number
 * is replaced by the unknown-user marker, so that user gets a "?" avatar instead of digits.
 */
package com.meltarix.portal.mobilemessenger.library.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.content.CursorLoader;
import android.support.v7.view.ContextThemeWrapper;
import android.widget.ImageView;

import com.squareup.picasso.RequestCreator;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.library.R;

import javax.inject.Inject;

public class ProfilePictureLoader {

    private final Context context;
    private final DatabaseConnection<CursorLoader, Cursor> databaseConnection;
    private final PicassoEncrypted picassoEncrypted;

    @Inject
    public ProfilePictureLoader(Context context,
                                DatabaseConnection<CursorLoader, Cursor> databaseConnection,
                                PicassoEncrypted picassoEncrypted) {
        // The context is wrapped in the messenger theme so that theme attributes read while
        // building fallback avatars resolve, whatever theme the injected context carries.
        this.context = new ContextThemeWrapper(context, R.style.MessengerTheme);
        this.databaseConnection = databaseConnection;
        this.picassoEncrypted = picassoEncrypted;
    }

    public void loadUserPicture(String userID, ImageView imageView, int crashFakeUserColor) {
        loadUserPicture(userID, imageView, crashFakeUserColor, RequestCreatorTransformer.IDENTITY);
    }

    public void loadUserPicture(String userID, ImageView imageView, int crashFakeUserColor, RequestCreatorTransformer transformer) {
        loadUserPicture(userID, getUserNameForAvatar(userID), imageView, crashFakeUserColor, transformer);
    }

    public void loadUserPicture(String userID, String userName, ImageView imageView, int avatarColorId, RequestCreatorTransformer transformer) {
        String imageUrl = databaseConnection.getUserImage(userID);
        //handle a case when imageUrl is null vs not-null-but-empty
        if (imageUrl != null && imageUrl.length() > 0) {
            RequestCreator requestCreator = picassoEncrypted.getPicasso().load(imageUrl);
            // The transformer can add request options before into() starts the load; its return
            // value is the creator that is used, which may be a new object.
            requestCreator = transformer.transform(requestCreator);
            requestCreator.into(imageView);
        } else {
            // Handle fake user generation
            Drawable contactAvatar = Utils.loadFakeCircularContactAvatar(context
                    , checkNotProfilePhoneNumber(userName, userID)
                    , userID
                    , avatarColorId, avatarColorId);
            // The fallback name is checked against the profile phone number again because names
            // passed straight into this overload never go through getUserNameForAvatar.
            imageView.setImageDrawable(contactAvatar);
        }
    }

    /**
     * Returns the name of the user with (jid) userId, or "UNKNOWN_USER" when userId is not found or the
     * name is the own profile's phone number. Subclasses can override this method.
     */
    protected String getUserNameForAvatar(final String userId) {
        final String userName = databaseConnection.getUserName(userId);
        // A null name goes straight to the marker, which also keeps checkNotProfilePhoneNumber
        // from receiving null, where equals would throw.
        return userName == null ? Chat.UNKNOWN_USER : checkNotProfilePhoneNumber(userName, userId);
    }

    private String checkNotProfilePhoneNumber(String userName, String userId) {
        // The profile is looked up by the same user ID; when none exists, the name comes back
        // unchanged.
        Profile profile = databaseConnection.loadProfileByJid(userId);
        if (profile != null && userName.equals(profile.getPhone())) {
            userName = Chat.UNKNOWN_USER;
        }
        return userName;
    }


    public interface RequestCreatorTransformer {

        /**
         * Default transformer that returns the request untouched, used by the shorter overloads.
         */
        RequestCreatorTransformer IDENTITY = new RequestCreatorTransformer() {
            @Override
            public RequestCreator transform(RequestCreator requestCreator) {
                return requestCreator;
            }
        };

        RequestCreator transform(RequestCreator requestCreator);
    }
}
