/*
 * Shows a user's public-key fingerprint as upper-cased hex text plus a pixel-hash image, and for
 * any other user offers a button that stores that user's current key as trusted. onCreate injects
 * dependencies and reads the jid argument; when it equals the signed-in user's id, the local key
 * id is read at once, otherwise serviceBound fetches the other user's key asynchronously. Both
 * paths write the hex string to publicKeyFingerprint, which showFingerprint renders on each
 * onResume and on each key arrival while visible. publicKeyMissing is set only when the local key
 * cannot be read, and its snackbar waits until onActivityCreated; onDestroy unsubscribes the
 * fetch.
 */
package com.meltarix.portal.mobilemessenger.library.ui.fragments;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meltarix.portal.mobilemessenger.crypto.EncryptedDataManager;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.data.PublicKey;
import com.meltarix.portal.mobilemessenger.gateway.AnalyticsTrackerInstance;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.crypto.PrivatePublicKeyEncryption;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.configuration.MessengerSettings;
import com.meltarix.portal.mobilemessenger.library.data.DynamicDataProvider;
import com.meltarix.portal.mobilemessenger.library.utils.DrawableTintUtils;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;
import com.meltarix.portal.mobilemessenger.library.utils.Utils;
import com.meltarix.portal.mobilemessenger.util.StringUtils;

import de.baerinteractive.pixlhash.PixlHash;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.inject.Inject;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Shows my fingerprint or verification code to identify other person.
 * Also, "keys match" button appears if we are being invoked in "verification" mode.
 */
public class MessengerIdFragment extends BoundFragment implements View.OnClickListener {

    public static final String TAG = MessengerIdFragment.class.getSimpleName();

    /**
     * Argument key for the jid shown on this screen; newFragmentBundle writes it and onCreate
     * reads it back.
     */
    static final String B_JID = "bJid";

    @Inject MessengerSettings messengerSettings;
    @Inject DatabaseConnection<CursorLoader, Cursor> databaseConnection;
    @Inject EncryptedDataManager encryptedDataManager;
    @Inject PrivatePublicKeyEncryption privatePublicKeyEncryption;
    @Inject DynamicDataProvider dynamicDataProvider;

    /**
     * Set only for other users in serviceBound; onDestroy unsubscribes it so a late key result
     * does not reach this fragment.
     */
    private Subscription subscriptionPublicKey;

    ImageView gravatarView;
    TextView messengerIdView;
    TextView matchKeysDescriptionView;
    TextView userNameView;
    TextView userPhoneView;
    Button matchKeysButton;
    ProgressBar progressBar;
    PixlHash pixlHash;

    boolean destroyed;
    /**
     * True when the jid argument equals the signed-in user's id; this switches between reading the
     * local key and fetching a remote one, and hides the name and trust controls.
     */
    private boolean isCurrentUserJid;
    private String userJid;
    /**
     * Hex of the key id, or null while not yet known or after a failed read; null hides the text
     * and image in showFingerprint.
     */
    private String publicKeyFingerprint;
    /**
     * Set only when the own key id cannot be read in onCreate; a failed fetch for another user
     * shows the snackbar directly and leaves this false.
     */
    private boolean publicKeyMissing;

    public static MessengerIdFragment newInstance(Bundle bundle) {
        MessengerIdFragment f = new MessengerIdFragment();
        f.setArguments(bundle);
        return f;
    }

    public static MessengerIdFragment newInstance(String jid) {
        return newInstance(newFragmentBundle(jid));
    }

    public static Bundle newFragmentBundle(String jid) {
        Bundle arguments = new Bundle();
        arguments.putString(B_JID, jid);
        return arguments;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MessengerModule.INSTANCE.getLibComponent().inject(this);

        // A missing argument gives a null jid, which equals no user id and so is treated as
        // another user.
        userJid = getArguments().getString(B_JID);
        isCurrentUserJid = messengerSettings.getUserId().equals(userJid);
        if (isCurrentUserJid) {
            // The own key is read synchronously; an IOException or RuntimeException is logged and
            // flagged so the screen shows the not-found message instead of crashing.
            try {
                byte[] fingerprint = privatePublicKeyEncryption.getPublicKeyId();
                publicKeyFingerprint = StringUtils.toHex(fingerprint);
            } catch (IOException | RuntimeException e){
                LogUtils.e(TAG, "", e);
                publicKeyMissing = true;
            }
        }

        // May be null; showFingerprint then shows the text fingerprint without an image.
        pixlHash = initPixelHash();
    }

    /**
     * @return pixel hash, or null if the hash algorithm is not available
     */
    PixlHash initPixelHash() {
        PixlHash hash;
        try {
            hash = new PixlHash();
        } catch (NoSuchAlgorithmException ex) {
            // The failure is reported to analytics instead of rethrown, so every caller must
            // null-check the result.
            AnalyticsTrackerInstance.trackException(ex);
            hash = null;
        }
        return hash;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page name tells own-id views from verification views.
        AnalyticsTrackerInstance.trackPI(isCurrentUserJid ? "myid" : "yourid");
        // Runs on every resume: the own fingerprint is already set in onCreate, while for another
        // user this shows the progress bar until the key arrives.
        showFingerprint();
    }

    @Override
    public void serviceBound() {
        super.serviceBound();
        
        // The own fingerprint comes from the local key, so only other users need a fetch through
        // the bound service.
        if(!isCurrentUserJid) {
            subscriptionPublicKey = serviceBinder.fetchCurrentPublicKey(userJid)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<PublicKey>() {
                        @Override
                        public void call(PublicKey publicKey) {
                            // Result is delivered on the main thread, so view access is allowed;
                            // if the fragment is not visible the value is kept and the next
                            // onResume shows it.
                            publicKeyFingerprint = StringUtils.toHex(publicKey.getPublicKeyId());
                            if (isVisible()) {
                                showFingerprint();
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            LogUtils.e(TAG, "", throwable);
                            // showPublicKeyNotFound does nothing when no view exists yet.
                            showPublicKeyNotFound();
                        }
                    });
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;

        // Null for the own user or when the service was never bound.
        if (subscriptionPublicKey != null) {
            subscriptionPublicKey.unsubscribe();
        }

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container.
        View frgView = inflater.inflate(R.layout.fragment_messenger_id, container, false);

        userNameView = (TextView) frgView.findViewById(R.id.user_name);
        userPhoneView = (TextView) frgView.findViewById(R.id.user_phone);
        gravatarView = (ImageView) frgView.findViewById(R.id.gravatar);
        messengerIdView = (TextView) frgView.findViewById(R.id.user_public_fingerprint);
        progressBar = (ProgressBar) frgView.findViewById(R.id.progressBar);

        matchKeysButton = (Button) frgView.findViewById(R.id.keys_match);
        matchKeysButton.setOnClickListener(this);
        matchKeysDescriptionView = (TextView) frgView.findViewById(R.id.keys_match_description);

        // Assumes the host activity is an AppCompatActivity; the cast fails otherwise.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(isCurrentUserJid ? R.string.my_id : R.string.verify_id);
        }

        // The own-id screen keeps only the phone, fingerprint and image; trusting oneself is not
        // offered.
        if (isCurrentUserJid) {
            userNameView.setVisibility(View.GONE);
            matchKeysButton.setVisibility(View.GONE);
            matchKeysDescriptionView.setVisibility(View.GONE);
        }

        return frgView;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            Drawable backDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_arrow_back);
            // The back arrow is tinted with the theme's navigationBarTintColor before it is set as
            // the up indicator.
            backDrawable = DrawableTintUtils.tintDrawable(backDrawable, Utils.getThemeColor(getContext(),
                                                                                  R.attr.navigationBarTintColor));
            actionBar.setHomeAsUpIndicator(backDrawable);
        }

        // Called here rather than in onCreate because the text views exist only after
        // onCreateView.
        setPhoneAndName();

        // Deferred from onCreate, where no view existed yet to anchor the snackbar.
        if (publicKeyMissing) {
            showPublicKeyNotFound();
        }
    }

    private void showPublicKeyNotFound() {
        View rootView = getView();
        // Without a root view no snackbar is shown and the failure is only logged.
        if (rootView != null) {
            Snackbar snackbar = Snackbar.make(rootView, R.string.public_key_not_found, Snackbar.LENGTH_SHORT);
            Utils.showCustomSnackbar(snackbar, getActivity());
        }
    }

    @Override public void onClick(View v) {
        if (v.getId() == R.id.keys_match) {
            // The key id is reloaded from encryptedDataManager at click time and passed to
            // setUserTrusted for this jid.
            PublicKey publicKey = encryptedDataManager.loadCurrentPublicKey(userJid);
            databaseConnection.setUserTrusted(userJid, publicKey.getPublicKeyId());
            AnalyticsTrackerInstance.trackEvent("usertrusted");
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            // With an empty back stack there is no earlier fragment, so the whole activity closes;
            // otherwise only this fragment is popped.
            if (fragmentManager.getBackStackEntryCount() == 0) {
                // nothing on stack to go back to
                getActivity().finish();
            } else {
                fragmentManager.popBackStack();
            }
        }
    }

    private void setPhoneAndName() {
        if (isCurrentUserJid) {
            String phone = Utils.formatPhone(messengerSettings.getPhoneNumber(), getResources());
            userPhoneView.setText(phone);
        } else {
            // A known user shows the name from dynamicDataProvider; an unknown one shows the
            // unknown string.
            boolean isUserKnown = databaseConnection.isUserKnown(userJid);
            if (isUserKnown) {
                userNameView.setText(dynamicDataProvider.getUserName(userJid));
            } else {
                userNameView.setText(R.string.unknown);
            }

            // The phone comes from the stored profile whether or not the user is known.
            Profile userProfile = databaseConnection.loadProfileByJid(userJid);
            userPhoneView.setText(Utils.formatPhone(userProfile.getPhone(), getResources()));
        }
    }

    private void showFingerprint() {
        boolean infoAvailable = publicKeyFingerprint != null;

        gravatarView.setVisibility(infoAvailable ? View.VISIBLE : View.GONE);
        messengerIdView.setVisibility(infoAvailable ? View.VISIBLE : View.GONE);
        // Example: another user before the key arrives has a null fingerprint and publicKeyMissing
        // false, so the bar is visible; once either becomes set, it hides.
        progressBar.setVisibility(infoAvailable || publicKeyMissing ? View.GONE : View.VISIBLE);

        if (infoAvailable) {
            // The hex is grouped by Utils.splitFingerprintInTupleOfFour and upper-cased for
            // display.
            messengerIdView.setText(Utils.splitFingerprintInTupleOfFour(publicKeyFingerprint).toUpperCase());

            if (pixlHash != null) {
                // The image is drawn from the MD5 of the hex string, so the same key always gives
                // the same image.
                gravatarView.setImageBitmap(pixlHash.getPixlHash(StringUtils.toMD5(publicKeyFingerprint)));
            }
        }
    }
}
