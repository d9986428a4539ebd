/*
 * Supplies a SmartDriveCommunicator for one account to the SmartDrive dialog, and is Parcelable.
 * Only the account UUID goes into the parcel, so the communicator is built lazily from the
 * account's LoginLogic on first use and rebuilt after unparceling. initSmartDrive builds the
 * communicator if needed. It then starts the download of user info and system folders when the
 * content provider holds no account row for that user.
 */
package com.meltarix.portal.k9ui.utils;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.meltarix.portal.android.lib.login.LoginLogic;
import com.meltarix.portal.android.lib.smartdrive.SmartDriveCommunicator;
import com.meltarix.portal.android.lib.smartdrive.business.Contract;
import com.meltarix.portal.android.lib.smartdrive.business.UserId;
import com.meltarix.portal.android.lib.util.Io;
import com.meltarix.portal.ui.smartdrive.SmartDriveDialogFragment;

import timber.log.Timber;

public class SmartDriveRetrieverDelegate implements Parcelable, SmartDriveDialogFragment.SmartDriveRetriever {

    // required field that makes Parcelables from a Parcel, created in SmartDriveRetrieverDelegate(Parcel in)
    public static final Creator<SmartDriveRetrieverDelegate> CREATOR = new Creator<SmartDriveRetrieverDelegate>() {
        @Override
        public SmartDriveRetrieverDelegate createFromParcel(Parcel in) {
            return new SmartDriveRetrieverDelegate(in);
        }

        @Override
        public SmartDriveRetrieverDelegate[] newArray(int size) {
            return new SmartDriveRetrieverDelegate[size];
        }
    };

    private final String mAccountUuid;
    /**
     * Cached after the first successful build. It is not parceled, so it is null again in an
     * unparceled copy.
     */
    private SmartDriveCommunicator mSmartDriveCommunicator;

    public SmartDriveRetrieverDelegate(String accountUuid) {
        mAccountUuid = accountUuid;
    }

    @Override
    public SmartDriveCommunicator getSmartDriveCommunicator(final Context context) {
        // Returns null when the UUID matches no account or the application has no LoginLogic for
        // it. The cache stays empty in that case, so a later call tries again.
        if (null == mSmartDriveCommunicator) {
            final Preferences preferences = Preferences.getPreferences(context);
            final Account account = preferences.getAccount(mAccountUuid);
            if (null != account) {
                final LoginLogic loginLogic = MailApplication.app.getLoginLogicFromAccount(account);
                if (null != loginLogic) {

                    mSmartDriveCommunicator = new SmartDriveCommunicator(context, loginLogic, mAccountUuid);

                }
            }
        }
        return mSmartDriveCommunicator;
    }

    /**
     * Requires mSmartDriveCommunicator to be non-null; initSmartDrive only calls this after checking it.
     */
    private boolean isUserInfoDownloaded(final Context context) {
        final UserId userId = mSmartDriveCommunicator.getInternalUserId();
        // Queries the provider's account URI for the internal user id, and any row at all counts
        // as downloaded.
        final Cursor cursor = context.getContentResolver().query(Contract.getBaseAccountUri(userId), null, null, null, null);
        boolean result = false;
        if (null != cursor) {
            try  {
                result = cursor.getCount() > 0;
            } finally {
                Io.closeQuietly(cursor);
            }
        } else {
            // A null cursor counts as not downloaded, so initSmartDrive starts the download.
            Timber.w("cursor is null");
        }
        return result;
    }

    @Override
    public SmartDriveCommunicator initSmartDrive(final Context context) {
        if (null == mSmartDriveCommunicator) {
            getSmartDriveCommunicator(context);
        }

        // Both the download check and the return handle a communicator that could not be built;
        // the caller then gets null.
        if (null != mSmartDriveCommunicator) {
            if (!isUserInfoDownloaded(context)) {
                mSmartDriveCommunicator.downloadUserInfosAndSystemFolders();
            }
        }
        return mSmartDriveCommunicator;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes just the UUID, and the private Parcel constructor must read back exactly this one
        // string.
        dest.writeString(mAccountUuid);
    }

    private SmartDriveRetrieverDelegate(Parcel in) {
        mAccountUuid = in.readString();
    }
}
