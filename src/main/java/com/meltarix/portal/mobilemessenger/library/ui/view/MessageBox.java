package com.meltarix.portal.mobilemessenger.library.ui.view;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Outline;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.meltarix.portal.android.lib.moduleintegrator.host.Directories;
import com.meltarix.portal.mobilemessenger.gateway.AnalyticsTrackerInstance;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.ui.activities.MediaPickerActivity;
import com.meltarix.portal.mobilemessenger.library.ui.fragments.PermissionDeniedHelperDialogFragment;
import com.meltarix.portal.mobilemessenger.library.utils.DrawableTintUtils;
import com.meltarix.portal.mobilemessenger.library.utils.LocalFileHelper;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;
import com.meltarix.portal.mobilemessenger.library.utils.PhotoUtils;
import com.meltarix.portal.mobilemessenger.library.utils.Utils;
import com.meltarix.portal.mobilemessenger.util.IOUtils;

import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Message box Android custom view containing
 * all necessary UI elements for editing and sending message text
 * to remote interlocutor.
 * It also contains buttons for selecting/capturing pictures/videos.
 */
@SuppressWarnings({"PMD.TooManyMethods"})
public class MessageBox extends LinearLayout {

    /**
     * Interface for the parent activity callbacks like having taken a picture or wanting to send a message.
     */
    public interface Callbacks {

        /**
         * Called when message send button is pressed.
         * @param outgoingMessage message to be eventually sent
         * @return true if the message has been successfully sent - i.e.
         * shall be removed from outgoing message box, false otherwise
         */
        boolean onSendMessage(final String outgoingMessage);

        /**
         * Called when a picture has been selected for sending.
         * @param uri the Uri of the selected file to be sent
         */
        void onPictureSelected(final Uri uri);

        /**
         * Called when a picture has been taken for sending.
         * @param uri the Uri of the captured file to be sent
         */
        void onPictureTaken(final Uri uri);

        /**
         * Called when a video has been captured for sending.
         * @param uri the Uri of the recorded file to be sent
         */
        void onVideoCaptured(final Uri uri);

        /**
         * Called when a video has been selected for sending.
         * @param uri the Uri of the selected file to be sent
         */
        void onVideoSelected(final Uri uri);
    }

    private static final String TAG = MessageBox.class.getSimpleName();

    // Activity request codes, all routed through the host fragment. They must differ from each
    // other and from the permission codes 21, 22 and 24.
    private static final int REQUEST_CODE_VOICE_RECOGNITION = 1337;
    private static final int REQUEST_CODE_TAKE_PICTURE = 13372;
    private static final int REQUEST_CODE_PICK_MEDIA = 13373;
    private static final int REQUEST_CODE_CAPTURE_VIDEO = 2069;  // 0x0815

    private static final int VIDEO_SIZE_LIMIT = 100 * 1024 * 1024; // 100 MB
    private static final String STATE_SUPER = "superState";
    private static final String STATE_FUTURE_PHOTO_FILE = "futurePhotoFile";
    private static final String STATE_FUTURE_VIDEO_FILE = "futureVideoFile";

    private boolean actionButtonsEnabled = true;

    private InputMethodManager inputMethodManager;

    private ViewGroup mediaSelectContainer;
    private ImageButton btnSelectImage;
    private ImageButton btnSelectCam;
    private ImageButton btnVideo;

    private boolean voiceRecognitionSupported;
    private EmojiconsPopup emojiconsPopup;
    private EditText chatMessageEditText;
    private ImageButton btnSend;
    private ImageButton btnSmileys;
    private int sendButtonSize;

    // Set before the camera launches, read again on the result, and kept across recreation through
    // instance state.
    private File futurePhotoFile;
    private File futureVideoFile;

    // May be null, and every call through it checks for that first.
    private Callbacks callbacks;
    // Must be set before any media, voice or permission action, because it is used without a null
    // check.
    private Fragment fragment;

    @Inject
    Directories directories;

    public MessageBox(Context context) {
        super(context);
        init();
    }

    public MessageBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MessageBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MessageBox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // In the layout editor nothing is injected, so directories stays null there.
        if (!isInEditMode()) {
            MessengerModule.INSTANCE.getLibComponent().inject(this);
        }

        inflate(getContext(), R.layout.view_message_box, this);

        findViews();
        tintViews();
        registerListeners();
        // These steps need the emoji popup, the package manager and device features, so they are
        // skipped in the layout editor.
        if (!isInEditMode()) {
            initSendButtonBehavior();
            initEmoticonView();
            checkVoiceRecognitionSupport();
        }

        this.inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        this.sendButtonSize = getResources().getDimensionPixelSize(R.dimen.send_button_size);
    }

    private void findViews() {
        this.chatMessageEditText = (EditText) findViewById(R.id.chat_message_edit_text);
        this.btnSend = (ImageButton) findViewById(R.id.btnSend);
        this.btnSmileys = (ImageButton) findViewById(R.id.imgSmiley);
        this.btnSelectImage = (ImageButton) findViewById(R.id.imgSelectImage);
        this.btnSelectCam = (ImageButton) findViewById(R.id.imgSelectCam);
        this.mediaSelectContainer = (ViewGroup) findViewById(R.id.mediaSelectView);

        this.btnVideo = (ImageButton) findViewById(R.id.imgVideo);

        final boolean videoSendingSupported = LocalFileHelper.isSendingVideoSupported();
        // Without video support the video button takes no space at all.
        this.btnVideo.setVisibility(videoSendingSupported ? View.VISIBLE : View.GONE);
    }

    private void tintViews() {
        final Context context = getContext();
        if (context != null) {
            final int buttonColorRes = Utils.getThemeResId(context, R.attr.generalTintColor);
            DrawableTintUtils.tintBackground(this.chatMessageEditText, buttonColorRes);
            DrawableTintUtils.tintDrawable(this.btnSmileys, buttonColorRes);
            DrawableTintUtils.tintDrawable(this.btnSelectImage, buttonColorRes);
            DrawableTintUtils.tintDrawable(this.btnSelectCam, buttonColorRes);
            DrawableTintUtils.tintDrawable(this.btnVideo, buttonColorRes);
        }
    }

    private void registerListeners() {
        final ButtonClickListener clickListener = new ButtonClickListener();
        this.btnSend.setOnClickListener(clickListener);
        this.btnSmileys.setOnClickListener(clickListener);
        this.btnSelectImage.setOnClickListener(clickListener);
        this.btnSelectCam.setOnClickListener(clickListener);
        this.chatMessageEditText.setOnClickListener(clickListener);
        this.btnVideo.setOnClickListener(clickListener);
    }

    private void initSendButtonBehavior() {
        this.btnSend.setEnabled(true);
        this.chatMessageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Send is enabled only while actions are enabled and the field is non-empty.
                // Whitespace alone still enables it, and the send method trims before sending.
                MessageBox.this.btnSend.setEnabled(MessageBox.this.actionButtonsEnabled && !TextUtils.isEmpty(MessageBox.this.chatMessageEditText.getText()));
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.btnSend.setOutlineProvider(new ViewOutlineProvider() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void getOutline(final View view, final Outline outline) {
                    // sendButtonSize is assigned after this method runs in init. That is fine
                    // because the outline is computed later, at layout time.
                    outline.setOval(0, 0, MessageBox.this.sendButtonSize, MessageBox.this.sendButtonSize);
                }
            });
            this.btnSend.setClipToOutline(true);
        }
    }

    private void initEmoticonView() {

        this.emojiconsPopup = new EmojiconsPopup(this, getContext());
        // Sizes the popup to the soft keyboard's height.
        this.emojiconsPopup.setSizeForSoftKeyboard();

        this.emojiconsPopup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {
            @Override
            public void onEmojiconClicked(final Emojicon emojicon) {
                final int begin = MessageBox.this.chatMessageEditText.getSelectionStart();
                final int end = MessageBox.this.chatMessageEditText.getSelectionEnd();

                // With no selection begin equals end, so the emoji is inserted at the cursor.
                // Otherwise it replaces the selection.
                MessageBox.this.chatMessageEditText.getText().replace(begin, end, emojicon.getEmoji());
            }
        });

        this.emojiconsPopup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {
            @Override
            public void onEmojiconBackspaceClicked(final View v) {
                // Sends a single DEL key-down so the EditText deletes just as a keyboard backspace
                // would, instead of editing the text directly.
                final KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
                MessageBox.this.chatMessageEditText.dispatchKeyEvent(event);
            }
        });

        this.emojiconsPopup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

            @Override
            public void onKeyboardOpen(final int keyBoardHeight) {

            }

            @Override
            public void onKeyboardClose() {
                // The popup sits in the keyboard's area, so it is dismissed when the keyboard
                // closes.
                if (MessageBox.this.emojiconsPopup.isShowing()) {
                    MessageBox.this.emojiconsPopup.dismiss();
                }
            }
        });
    }

    private void checkVoiceRecognitionSupport() {
        // Check to see if a recognition activity is present
        final PackageManager pm = getContext().getPackageManager();
        // Create an intent that can start the speech recognition activity
        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        final List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        // Voice input is supported when at least one activity can handle the recognition intent.
        this.voiceRecognitionSupported = (activities.size() >= 1);
    }

    /**
     * Sets the focus to the message edit box view. Please note this only sets the focus to the view but does not
     * open the SW keyboard.
     */
    public void requestFocusOnInput() {
        // Posted so that focus is requested from the message queue rather than during the current
        // call.
        this.chatMessageEditText.post(new Runnable() {
            @Override
            public void run() {
                chatMessageEditText.requestFocus();
            }
        });
    }

    /**
     * Enables or disables all action buttons.
     * @param enabled true if all buttons shall be enabled, false otherwise
     */
    public void setActionButtonsEnabledState(final boolean enabled) {
        // The field is set right away so the text watcher sees the new state even before the
        // posted runnable runs.
        this.actionButtonsEnabled = enabled;

        // Post the UI widget state changes into the message queue.
        post(new Runnable() {
            @Override
            public void run() {
                MessageBox.this.btnSend.setEnabled(enabled && !TextUtils.isEmpty(MessageBox.this.chatMessageEditText.getText()));
                MessageBox.this.btnSmileys.setEnabled(enabled);
                MessageBox.this.btnSelectImage.setEnabled(enabled);
                MessageBox.this.btnSelectCam.setEnabled(enabled);
                MessageBox.this.btnVideo.setEnabled(enabled);
            }
        });
    }

    /**
     * Sets the callbacks for this MessageBox
     * @param callbacks
     */
    public void setCallbacks(final Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Sets the parent fragment hosting this MessageBox
     * @param fragment
     */
    public void setFragment(final Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Enables or disables the icons for selecting/capturing/sending images.
     * @param enabled true to enable image icons, false otherwise
     */
    public void setImageIconsEnabled(final boolean enabled) {
        if (this.mediaSelectWatcher != null) {
            this.chatMessageEditText.removeTextChangedListener(this.mediaSelectWatcher);
            this.mediaSelectWatcher = null;
        }
        if (enabled) {
            // The watcher stays registered until the icons are disabled. It hides the media buttons
            // while any text is present and shows them when the field is empty.
            this.mediaSelectWatcher = new TextWatcher() {

                @Override
                public void afterTextChanged(final Editable s) {
                    if (s.length() > 0) {
                        MessageBox.this.mediaSelectContainer.setVisibility(View.GONE);
                    } else {
                        MessageBox.this.mediaSelectContainer.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

                }

                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

                }
            };
            this.chatMessageEditText.addTextChangedListener(this.mediaSelectWatcher);

            // The watcher fires only on changes, so the initial visibility for an empty field is
            // set here.
            if (this.chatMessageEditText.length() == 0) {
                this.mediaSelectContainer.setVisibility(View.VISIBLE);
            }
        } else {
            this.mediaSelectContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Shows "software" keyboard on the screen.
     */
    public void showSoftwareKeyboard() {
        this.inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
    }

    /**
     * Hides "software" keyboard if it is currently displayed.
     */
    public void hideSoftwareKeyboard() {
        this.inputMethodManager.hideSoftInputFromWindow(this.chatMessageEditText.getWindowToken(), 0);
    }

    /**
     * Sends the text message from {@link #chatMessageEditText} and
     * hides the Emoji keyboard (if visible).
     */
    private void sendMessageAndHideEmojiKeyboardIfVisible() {

        final String message = this.chatMessageEditText.getText().toString();
        // Text of whitespace only is dropped silently, and only a disabled send button produces
        // the hint.
        if (message.trim().length() > 0 && this.btnSend.isEnabled()) {
            if (this.callbacks != null) {
                // The text is cleared only when the callback reports success, so a failed send
                // keeps the draft.
                if (this.callbacks.onSendMessage(message)) {
                    this.chatMessageEditText.setText("");
                    if (this.emojiconsPopup.isShowing()) {
                        this.emojiconsPopup.dismiss();
                    }
                }
            }
        } else if (!this.btnSend.isEnabled()) {
            showUserInfo(R.string.sendingNotPossible);
        }
    }

    private void showUserInfo(final int msgRes) {
        showUserInfo(getResources().getString(msgRes));
    }

    private void showUserInfo(final String msg) {
        final Snackbar snack = Snackbar.make(this, msg, Snackbar.LENGTH_LONG);
        Utils.showCustomSnackbar(snack, getContext());
    }

    // The host must forward its own onActivityResult here, since requests are started through the
    // fragment. Results other than RESULT_OK are ignored, and the prepared capture file is left as
    // is.
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            LogUtils.d(TAG, "OnActivityResult: " + requestCode + ", data is not null: " + (data != null));

            switch (requestCode) {
                case REQUEST_CODE_VOICE_RECOGNITION:
                    processStartVoiceRecognitionIntentResult(resultCode, data);
                    break;
                case REQUEST_CODE_CAPTURE_VIDEO:
                    AnalyticsTrackerInstance.trackEvent("event", "media", "type", "video");

                    final Uri videoUri = checkAndGetUrlFor(this.futureVideoFile, data);

                    LogUtils.d(TAG, "Captured video size: " + (this.futureVideoFile != null ? this.futureVideoFile.length() + " bytes" : "Failed"));

                    if (this.callbacks != null && videoUri != null) {
                        this.callbacks.onVideoCaptured(videoUri);
                    }
                    break;

                case REQUEST_CODE_TAKE_PICTURE:
                    AnalyticsTrackerInstance.trackEvent("event", "media", "type", "photo");
                    final Uri pictureUri = checkAndGetUrlFor(this.futurePhotoFile, data);
                    if (this.callbacks != null && pictureUri != null) {
                        this.callbacks.onPictureTaken(pictureUri);
                    }
                    break;

                case REQUEST_CODE_PICK_MEDIA:
                    AnalyticsTrackerInstance.trackEvent("event", "media", "type", "photo");
                    final Uri mediaUri = data.getData();

                    // A missing extra gives -1, which matches neither type, so no callback fires.
                    final int mediaType = data.getIntExtra(MediaPickerActivity.ARG_RESULT_MEDIA_TYPE, -1);

                    LogUtils.d(TAG, "Picked media: " + mediaUri + " of type: " + mediaType);

                    if (this.callbacks != null && mediaUri != null) {
                        if (mediaType == MediaPickerActivity.MEDIA_TYPE_PHOTO) {
                            this.callbacks.onPictureSelected(mediaUri);
                        } else if (mediaType == MediaPickerActivity.MEDIA_TYPE_VIDEO) {
                            this.callbacks.onVideoSelected(mediaUri);
                        }
                    }
                    break;
                default:

                    break;
            }
        }
    }

    /**
     * Starts an intent for taking picture. The taken picture is saved in a temporary file in the app folder
     * in the external storage.
     */
    private void startTakePictureIntentIfPossible() {
        // The file is created and remembered before launching, so its path can be saved in
        // instance state while the camera app runs.
        final File file = prepareFileForCapture(Environment.DIRECTORY_PICTURES, "picture-", ".jpg");

        if (file != null) {
            this.futurePhotoFile = file;

            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Without EXTRA_OUTPUT the camera app returns its own Uri in the result intent.
            // checkAndGetUrlFor then copies that content into the prepared empty file.
            if (canHandleExtraOutput()) {
                final Uri futureFileUri = Uri.fromFile(file);

                intent.putExtra(MediaStore.EXTRA_OUTPUT, futureFileUri);
            }

            this.fragment.startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
            AnalyticsTrackerInstance.trackEvent("camera");
        }
    }

    /**
     * Starts an intent for capturing video. The captured video is saved in a temporary file in the app folder
     * in the external storage.
     */
    private void startCaptureVideoIntentIfPossible() {
        final File file = prepareFileForCapture(Environment.DIRECTORY_MOVIES, "capture", "");
        if (file != null) {
            this.futureVideoFile = file;

            final Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

            if (canHandleExtraOutput()) {
                final Uri futureFileUri = Uri.fromFile(file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, futureFileUri);
            }

            // The limit is 100 * 1024 * 1024 = 104,857,600 bytes, and the media picker receives
            // the same value.
            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, (long) VIDEO_SIZE_LIMIT);

            this.fragment.startActivityForResult(intent, REQUEST_CODE_CAPTURE_VIDEO);
        }
    }

    private boolean canHandleExtraOutput() {
        // Build.BRAND may be null. Upper-casing makes "htc" and "Htc" match too.
        final String brand = Build.BRAND != null ? Build.BRAND.toUpperCase() : "";
        return !brand.contains("HTC");
    }

    /**
     * Checks default camera availability and SD card and if everything is in place
     * it returns empty newly created file for given directory and file name prefix.
     *
     * @param directory  directory for the file in external SD
     * @param filePrefix prefix of the file
     * @param filePostfix postfix for the file
     * @return {@link File} object or null if it is not possible to create a file
     */
    private File prepareFileForCapture(final String directory, final String filePrefix, final String filePostfix) {
        final PackageManager packageManager = getContext().getPackageManager();

        // check for camera presents
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // check for SD card presents
            final File baseDir = this.directories.getModuleExternalFilesDir(directory);
            if (baseDir == null) {
                showUserInfo(R.string.msgErrorSdCard);
                return null;
            } else {
                // create temporary file in the app folder for save photo
                final File file = new File(baseDir, filePrefix + System.currentTimeMillis() + filePostfix);

                try {
                    if (!file.exists()) {
                        // create folders
                        new File(file.getParent()).mkdirs();
                        file.createNewFile();
                    }

                    return file;
                } catch (final IOException e) {
                    Log.e(TAG, "Could not create file", e);
                    showUserInfo(R.string.msgErrorNoSdCardAvailable);
                }
            }
        } else {
            // show error with message that there is no default camera
            showUserInfo(R.string.msgErrorNoCamAvailable);
        }

        return null;
    }

    /**
     * Tries to detect <em>real</em> file Uri either from given file (skipped if non-zero)
     * or from the given data which might contain sought Uri.
     * If the expected file is empty and the Intent carries a Uri, the content of that Uri
     * is copied into the file.
     * @param file file whose reference is being checked what we already have
     * @param data the intent which is supposed to have the reference
     * @return either original file Uri or different Uri from Intent or null if non of them can be used
     */
    private Uri checkAndGetUrlFor(final File file, final Intent data) {
        Uri retval;
        // If the intent has no data, the file is non-zero or the intent data could be copied, use the file
        if (data == null || data.getData() == null || file.length() != 0 || copyIntentUriToFile(file, data.getData())) {

            LogUtils.d(TAG, "Captured file len: " + (file != null ? file.length() : "N/A"));

            if (file != null) {
                final long timeStart = System.currentTimeMillis();
                // Polls every 200 ms for up to 10 seconds, at most about 50 checks, until the file
                // has content. This runs on the caller's thread, so onActivityResult can block for
                // that long.
                while (file.length() == 0 && (System.currentTimeMillis() - timeStart) < 10000) {
                    try {
                        Thread.sleep(200);
                        LogUtils.d(TAG, "File len after waiting: " + file.length());
                    } catch (final InterruptedException e) {
                        LogUtils.d(TAG, null, e);
                    }
                }
            }
            try {
                if (file != null && file.length() > 0) {
                    retval = Uri.fromFile(file);
                } else {
                    showUserInfo(R.string.errorOnReceivingMediaFile);
                    // If we do not have file and the intent didn't provide what we need, just return the file reference
                    // and let it be handled outside
                    retval = Uri.fromFile(file);
                }
            } catch (final Exception e) {
                showUserInfo(R.string.errorOnReceivingMediaFile);
                retval = null;
            }
        } else {
            retval = null;
        }
        return retval;
    }

    private boolean copyIntentUriToFile(final File file, final Uri intentUri) {
        if (file.length() == 0) {
            LogUtils.d(TAG, "Copying URI from Intent to File: " + intentUri);

            try {
                // Only reached for an empty file. Its content is replaced with the bytes behind
                // the intent's Uri.
                final InputStream in = getContext().getContentResolver().openInputStream(intentUri);
                boolean copied = false;

                try {
                    final FileOutputStream out = new FileOutputStream(file);

                    try {
                        final long totalRead = IOUtils.copyAllBytes(in, out);
                        LogUtils.d(TAG, "Copied file with size: " + totalRead);
                        copied = true;
                    } finally {
                        IOUtils.closeSafe(out);
                    }
                } finally {
                    IOUtils.closeSafe(in);
                    // Try to delete the original recording once copied, in case the file could be referenced
                    if (copied) {
                        try {
                            final int deleted = getContext().getContentResolver().delete(intentUri, null, null);
                            LogUtils.d(TAG, "Deleted original: " + deleted);

                            new File(intentUri.getPath()).delete();
                        } catch (final Exception e) {
                            LogUtils.e(TAG, "Could not delete original", e);
                        }
                    }
                }

                return true;
            } catch (final IOException e) {
                // The partly written target is removed, and false makes checkAndGetUrlFor return
                // null.
                final boolean deleted = file.delete();
                LogUtils.d(TAG, "Deleted target file: " + deleted);

                showUserInfo(R.string.errorOnReceivingMediaFile);
            }
        } else {
            // Callers must only copy into an empty file.
            throw new IllegalStateException("Intent & file data available");
        }

        return false;
    }

    /**
     * Opens the media picker for selecting a picture or video from local storage.
     */
    private void selectPhoto() {
        this.hideSoftwareKeyboard();

        final Intent intent = MediaPickerActivity.newIntent(this.fragment.getActivity(), VIDEO_SIZE_LIMIT);

        this.fragment.startActivityForResult(intent, REQUEST_CODE_PICK_MEDIA);

        AnalyticsTrackerInstance.trackEvent("imagepicker");
    }

    /**
     * Returns the current device's name in the format <manufacturer> <model>.
     * If the model already starts with the manufacturer name, only the model is returned.
     *
     * @return the current device's name
     */
    private String getDeviceName() {
        // For example, manufacturer "acme" with model "X1" gives "Acme X1". A model of "acme X1"
        // becomes "Acme X1" without repeating the manufacturer.
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private String capitalize(final String s) {
        // null and empty input both give "". Only the first character is changed.
        if (s == null || s.length() == 0) {
            return "";
        }
        final char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Fire an intent to start the speech recognition activity.
     */
    private void startVoiceRecognitionActivity() {
        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getContext().getString(R.string.pleaseTalk));
        //Execute the request
        this.fragment.startActivityForResult(intent, REQUEST_CODE_VOICE_RECOGNITION);
    }

    private void processStartVoiceRecognitionIntentResult(final int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Results come in descending order of confidence, so the first one is the best match.
            // It is appended, so the existing draft is kept.
            final ArrayList<String> listResultsSpeedRecognize = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (listResultsSpeedRecognize.size() > 0) {
                this.chatMessageEditText.append(listResultsSpeedRecognize.get(0));
            } else {
                showUserInfo(R.string.spokenNotRecognized);
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle state = new Bundle();
        // The super state is wrapped under STATE_SUPER, and onRestoreInstanceState unwraps it with
        // the same key. The capture paths survive activity recreation, so a result arriving
        // afterwards can still find its file. Android only saves state for views that have an id.
        state.putParcelable(STATE_SUPER, super.onSaveInstanceState());

        if (this.futurePhotoFile != null) {
            state.putString(STATE_FUTURE_PHOTO_FILE, this.futurePhotoFile.getAbsolutePath());
            LogUtils.d(TAG, "Stored photo for future: " + this.futurePhotoFile.getAbsolutePath());
        }

        if (this.futureVideoFile != null) {
            state.putString(STATE_FUTURE_VIDEO_FILE, this.futureVideoFile.getAbsolutePath());
            LogUtils.d(TAG, "Stored video for future: " + this.futureVideoFile.getAbsolutePath());
        }

        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State that is not a Bundle is passed to the superclass unchanged.
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;

            if (bundle.containsKey(STATE_FUTURE_PHOTO_FILE)) {
                this.futurePhotoFile = new File(bundle.getString(STATE_FUTURE_PHOTO_FILE));
                LogUtils.d(TAG, "Restored photo: " + this.futurePhotoFile.getAbsolutePath());
            }

            if (bundle.containsKey(STATE_FUTURE_VIDEO_FILE)) {
                this.futureVideoFile = new File(bundle.getString(STATE_FUTURE_VIDEO_FILE));
                LogUtils.d(TAG, "Restored video: " + this.futureVideoFile.getAbsolutePath());
            }

            state = bundle.getParcelable(STATE_SUPER);
        }

        super.onRestoreInstanceState(state);
    }

    // The action code doubles as the permission request code, so the result can resume the same
    // action.
    private void doActionIfStoragePermissionGranted(final int actionRequestCode) {
        final int permissionStatus = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
            doAction(actionRequestCode);
            storePermissionPermanentlyDeniedState(false);
        } else if (permissionStatus == PackageManager.PERMISSION_DENIED) {
            // Once the flag is set, the permission is no longer requested. A dialog explains the
            // denial instead, and the flag is cleared on the next grant.
            if (!hasUserDeniedPermissionPermanently()) {
                this.fragment.requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, actionRequestCode);
            } else {
                displayPermissionDeniedPermanentlyErrorDialog();
            }
        }
    }

    private void doActionIfCapturingPermissionsGranted(final int actionRequestCode) {
        // Acts only when the helper reports the permissions as held. Otherwise the dialog is shown
        // only if the stored flag says the user denied permanently.
        if (PhotoUtils.checkForPhotoPermissionsIfNeeded(this.fragment, actionRequestCode)) {
            doAction(actionRequestCode);
            storePermissionPermanentlyDeniedState(false);
        } else if (hasUserDeniedPermissionPermanently()) {
            displayPermissionDeniedPermanentlyErrorDialog();
        }
    }

    // Preferences are opened lazily on first use, and hasUserDeniedPermissionPermanently shares
    // them.
    private void storePermissionPermanentlyDeniedState(final boolean state) {
        if (this.messageBoxPrefs == null) {
            // One flag covers storage and capture permissions alike. apply() writes it
            // asynchronously.
            this.messageBoxPrefs = getContext().getSharedPreferences(PREFS_MESSAGE_BOX, Context.MODE_PRIVATE);
        }

        this.messageBoxPrefs
                .edit()
                .putBoolean(KEY_PERMISSION_DENIED_PERMANENTLY, state)
                .apply();
    }

    private boolean hasUserDeniedPermissionPermanently() {
        if (this.messageBoxPrefs == null) {
            this.messageBoxPrefs = getContext().getSharedPreferences(PREFS_MESSAGE_BOX, Context.MODE_PRIVATE);
        }

        return this.messageBoxPrefs.getBoolean(KEY_PERMISSION_DENIED_PERMANENTLY, false);
    }

    private void doAction(final int actionRequestCode) {
        switch (actionRequestCode) {
            case REQUEST_CODE_PERMISSION_SELECT_MEDIA:
                selectPhoto();
                break;
            case REQUEST_CODE_PERMISSION_TAKE_PICTURE:
                hideSoftwareKeyboard();
                startTakePictureIntentIfPossible();
                break;
            case REQUEST_CODE_PERMISSION_TAKE_VIDEO:
                hideSoftwareKeyboard();
                startCaptureVideoIntentIfPossible();
                break;
            default:
                LogUtils.w(TAG, "Unexpected permission request code: " + actionRequestCode);
                break;
        }
    }

    private void displayPermissionDeniedPermanentlyErrorDialog() {
        final PermissionDeniedHelperDialogFragment dialogFragment =
                PermissionDeniedHelperDialogFragment.newInstance(R.string.permissions_denied_title, PhotoUtils.getCorrectPhotoPermissionsDeniedMessage(getContext()));
        dialogFragment.show(this.fragment.getFragmentManager(), PermissionDeniedHelperDialogFragment.TAG);
    }

    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // An empty grantResults array, as on a cancelled request, counts as not granted.
        final boolean grantedChooseMediaPermission = (requestCode == REQUEST_CODE_PERMISSION_SELECT_MEDIA) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
        final boolean grantedCaptureMediaPermission = (((requestCode == REQUEST_CODE_PERMISSION_TAKE_PICTURE) || (requestCode == REQUEST_CODE_PERMISSION_TAKE_VIDEO)))
                && PhotoUtils.arePhotoPermissionsGranted(getContext(), permissions, grantResults);

        if (!grantedChooseMediaPermission && !grantedCaptureMediaPermission) {
            checkAndStoreAnyPermissionDeniedPermanently(permissions, grantResults);
        } else {
            // The permission request code is passed on unchanged as the action code, so it must
            // match a case in doAction.
            doAction(requestCode);
        }
    }

    private void checkAndStoreAnyPermissionDeniedPermanently(final String[] permissions, final int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            // A denial with no rationale to show is treated as permanent. One such permission sets
            // the shared flag, and the loop stops there.
            if ((grantResults[i] == PackageManager.PERMISSION_DENIED) && !this.fragment.shouldShowRequestPermissionRationale(permissions[i])) {
                storePermissionPermanentlyDeniedState(true);
                break;
            }
        }
    }

    /**
     * Listens for Send, message input, Smiley, Gallery, camera and video
     * button click Events and perform appropriate operation
     */
    private class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View view) {
            // Views are matched by identity, and any other view is ignored.
            if (view == MessageBox.this.btnSend) {
                sendMessageAndHideEmojiKeyboardIfVisible();
            } else if (view == MessageBox.this.chatMessageEditText) {
                if (MessageBox.this.emojiconsPopup.isShowing()) {
                    MessageBox.this.emojiconsPopup.dismiss();
                }
            } else if (view == MessageBox.this.btnSmileys) {
                if (!MessageBox.this.emojiconsPopup.isShowing()) {
                    // Both branches show the keyboard, because the popup is shown pending the
                    // keyboard's appearance.
                    MessageBox.this.emojiconsPopup.showAtBottomPending();
                    showSoftwareKeyboard();
                } else {
                    MessageBox.this.emojiconsPopup.dismiss();
                    showSoftwareKeyboard();
                }
            } else if (view == MessageBox.this.btnSelectImage) {
                doActionIfStoragePermissionGranted(REQUEST_CODE_PERMISSION_SELECT_MEDIA);
            } else if (view == MessageBox.this.btnSelectCam) {
                doActionIfCapturingPermissionsGranted(REQUEST_CODE_PERMISSION_TAKE_PICTURE);
            } else if (view == MessageBox.this.btnVideo) {
                doActionIfCapturingPermissionsGranted(REQUEST_CODE_PERMISSION_TAKE_VIDEO);
            }
        }
    }

    private static final String PREFS_MESSAGE_BOX = "message_box";
    private static final String KEY_PERMISSION_DENIED_PERMANENTLY = "permission_denied_permanently";

    // These codes serve both as permission request codes and as doAction selectors. They must stay
    // distinct from each other and from the activity request codes above.
    private static final int REQUEST_CODE_PERMISSION_SELECT_MEDIA = 21;
    private static final int REQUEST_CODE_PERMISSION_TAKE_PICTURE = 22;
    private static final int REQUEST_CODE_PERMISSION_TAKE_VIDEO = 24;

    private SharedPreferences messageBoxPrefs;

    private TextWatcher mediaSelectWatcher;
}
