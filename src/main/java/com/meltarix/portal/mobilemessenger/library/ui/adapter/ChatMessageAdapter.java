/*
 * Binds the rows of a chat-message cursor to list cells, picking one of six cell layouts from the
 * message type and from whether the sender string starts with the local user name. When a cursor
 * is set, resetCaches looks up column indexes, clears the caches keyed by position, and scans
 * backward for the newest own acknowledged message. After that, newView inflates a layout and
 * attaches a holder, and bindView asks for decryption, draws the hour-gap date header, and then
 * fills in text, file or status content. Per-message times are shown only while a text-selection
 * action mode is open, which is tracked in a shared flag. Avatar clicks, retry and delete buttons
 * and video-progress queries go through a weakly held callbacks object, and taps on a file post a
 * DisplayFileEvent on the event bus.
 */
package com.meltarix.portal.mobilemessenger.library.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Transformation;
import com.meltarix.portal.mobilemessenger.data.Chat;
import com.meltarix.portal.mobilemessenger.data.ChatMessage;
import com.meltarix.portal.mobilemessenger.data.XFile;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.gateway.dao.ChatMessageDao;
import com.meltarix.portal.mobilemessenger.gateway.data.Database;
import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.data.DynamicDataProvider;
import com.meltarix.portal.mobilemessenger.library.events.DisplayFileEvent;
import com.meltarix.portal.mobilemessenger.library.service.ServiceBinder;
import com.meltarix.portal.mobilemessenger.library.utils.BitmapUtils;
import com.meltarix.portal.mobilemessenger.library.utils.CursorHelper;
import com.meltarix.portal.mobilemessenger.library.utils.DrawableTintUtils;
import com.meltarix.portal.mobilemessenger.library.utils.FileHelper;
import com.meltarix.portal.mobilemessenger.library.utils.MenuColorizer;
import com.meltarix.portal.mobilemessenger.library.utils.PicassoEncrypted;
import com.meltarix.portal.mobilemessenger.library.utils.ProfilePictureLoader;
import com.meltarix.portal.mobilemessenger.library.utils.SimpleActionModeCallback;
import com.meltarix.portal.mobilemessenger.library.utils.Utils;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.concurrent.TimeUnit;

/**
 * The list keeps one recycle pool per TYPE_ constant, because getViewTypeCount returns six. The
 * same constants are the switch keys in newView and bindView, so a cell is always bound by the
 * branch that matches the layout it was inflated with.
 */
public class ChatMessageAdapter extends CursorAdapter {
    /**
     * These values must stay in the range 0 to VIEW_TYPE_COUNT - 1, because the list uses the
     * value returned by getItemViewType as an index into its recycle pools.
     */
    public static final int TYPE_ME = 0;
    public static final int TYPE_ME_SMS = 1;
    public static final int TYPE_OTHER = 2;
    public static final int TYPE_ME_FILE = 3;
    public static final int TYPE_OTHER_FILE = 4;
    public static final int TYPE_STATUS = 5;
    /**
     * Must equal the number of TYPE_ constants above, which is six. Adding a cell type means
     * raising this count as well.
     */
    public static final int VIEW_TYPE_COUNT = 6;

    @Retention(RetentionPolicy.SOURCE)
    public @interface ChatTypes {
    }

    /**
     * Implementers are held only through a WeakReference. Every call site fetches the reference
     * and drops the event without error once the implementer has been collected or was never set.
     */
    public interface ChatMessageAdapterCallbacks {
        void clickedOnAvatar(String jid);

        /**
         * Receives the cursor position the failed message had when its cell was last bound.
         */
        void onFailedMessageRetry(int position);

        void onFailedMessageDelete(int position);

        /**
         * Queried only for video file rows. A true result hides the play icon and shows the
         * progress bar instead.
         */
        boolean isVideoDownloadInProgress(long messageId);

        /**
         * Called with the cell's position when a text-selection action mode opens on that cell's
         * text.
         */
        void onUpdateMessageTimeInListView(int position);
    }

    protected final EventBus eventBus;
    /**
     * Compared as a prefix of each sender string. With me set to "anna", a sender of "anna/phone"
     * still counts as the local user.
     */
    protected final String me;
    /**
     * Maps a cursor position to a display name. It is cleared on every cursor change, because
     * positions refer to rows of the old cursor.
     */
    private final SparseArray<String> cachedUserNames;
    /**
     * Maps a cursor position to a sender string. renderOtherUserInfo uses it to compare a row with
     * the row before it without moving the cursor again.
     */
    private final SparseArray<String> cachedUserJids;
    protected final LayoutInflater layoutInflater;
    /**
     * Holds the positions found to need a date header, and each stored key maps to true. Positions
     * without a header are never stored, so they are evaluated again on each bind.
     */
    private final SparseBooleanArray positionsOfSeparators;
    protected WeakReference<ChatMessageAdapterCallbacks> chatMessageAdapterCallbacksWeakReference;
    protected final DynamicDataProvider dynamicDataProvider;
    protected final DateFormat timeFormat;
    protected final PicassoEncrypted picassoEncrypted;
    protected final ProfilePictureLoader profilePictureLoader;

    /**
     * Both label colors are resolved from the theme once here, instead of on every bind.
     */
    private final int acknowledgedColor;
    private final int acknowledgedFailedColor;
    /**
     * Sized to the file thumbnail box computed in the constructor, with one variant for own files
     * and one for files from others.
     */
    private final Transformation fileThumbnailSelfTransformation;
    private final Transformation fileThumbnailOtherTransformation;
    protected final DatabaseConnection<CursorLoader, Cursor> databaseConnection;
    protected final String chatType;
    /**
     * Loaded lazily by getItemViewType from the first row it inspects. resetCaches sets it back to
     * null for each new cursor.
     */
    private String chatName;
    /**
     * Stays null until setServiceBinder is called. Until then checkDecryptMessage does nothing.
     */
    private ServiceBinder serviceBinder;
    private final String strUnknown;

    /**
     * Id of the newest own message in the DELIVERY_ACKNOWLEDGED state, or -1. Only the row with
     * this id shows the "delivered" label.
     */
    private long idOfLastReadMessage;
    /**
     * True while any text-selection action mode is open. Every row bound while it is true shows
     * its send time.
     */
    private boolean isOverflowMenuShowing;

    /**
     * Helpers to access cursor in a fast way.
     */
    private int columnIndexEncryptedDataId = -1;
    /**
     * These indexes are -1 until a cursor is set, which is the value getColumnIndex also returns
     * for a missing column.
     */
    private int columnIndexId = -1;
    private int columnIndexFileMediaType = -1;
    private int columnIndexFileMediaTypeEncryptedDataId = -1;

    public ChatMessageAdapter(
            final Context context,
            final DatabaseConnection<CursorLoader, Cursor> databaseConnection,
            final DynamicDataProvider dynamicDataProvider,
            final PicassoEncrypted picassoEncrypted,
            final ProfilePictureLoader profilePictureLoader,
            final EventBus eventBus,
            final String userName,
            final String chatType) {
        // Passes null callbacks. A WeakReference to null always yields null, so callback events
        // are dropped until setMessageFailedCallbacks is called.
        this(context, databaseConnection, dynamicDataProvider, picassoEncrypted, profilePictureLoader, eventBus,
                userName, chatType, null);
    }

    public ChatMessageAdapter(
            final Context context,
            final DatabaseConnection<CursorLoader, Cursor> databaseConnection,
            final DynamicDataProvider dynamicDataProvider,
            final PicassoEncrypted picassoEncrypted,
            final ProfilePictureLoader profilePictureLoader,
            final EventBus eventBus,
            final String userName,
            final String chatType,
            final ChatMessageAdapterCallbacks callbacks) {
        // Starts with no cursor and with flags set to 0, so no content observer is registered.
        // Data arrives only through changeCursor or swapCursor.
        super(context, null, 0);

        this.databaseConnection = databaseConnection;

        this.dynamicDataProvider = dynamicDataProvider;
        this.me = userName;
        this.chatType = chatType;
        this.picassoEncrypted = picassoEncrypted;
        this.profilePictureLoader = profilePictureLoader;
        this.eventBus = eventBus;

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        acknowledgedColor = Utils.getThemeColor(context, R.attr.secondaryTextColor);
        acknowledgedFailedColor = Utils.getThemeColor(context, R.attr.destructiveActionColor);
        cachedUserNames = new SparseArray<>();
        cachedUserJids = new SparseArray<>();
        positionsOfSeparators = new SparseBooleanArray();
        idOfLastReadMessage = -1;
        isOverflowMenuShowing = false;

        chatMessageAdapterCallbacksWeakReference = new WeakReference<>(callbacks);
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        final Resources resources = context.getResources();
        final int height = resources.getDimensionPixelSize(R.dimen.fileMessageImageHeight);
        final float aspectRatio = resources.getFraction(R.fraction.fileImageAspectRatio, 1, 1);
        // Width is derived from the height and the aspect-ratio fraction, with the decimal part
        // truncated. For example, a height of 200 px and a ratio of 1.5 give a width of 300 px.
        final int width = (int) (height * aspectRatio);

        fileThumbnailSelfTransformation =
                BitmapUtils
                        .overlayTransformation(resources, R.drawable.placeholder_self, width, height);
        fileThumbnailOtherTransformation =
                BitmapUtils.overlayTransformation(resources, R.drawable.placeholder_partner, width, height);
        strUnknown = context.getString(R.string.unknown);
    }

    @Override
    public void changeCursor(final Cursor cursor) {
        // Runs before super so that column indexes, caches and the last-read id already match the
        // new cursor when super notifies the list and rows are rebound.
        resetCaches(cursor);
        super.changeCursor(cursor);
    }

    @Override
    public Cursor swapCursor(final Cursor cursor) {
        resetCaches(cursor);
        return super.swapCursor(cursor);
    }

    public void setMessageFailedCallbacks(final ChatMessageAdapterCallbacks callbacks) {
        // Replaces the previous weak reference, so later events reach only the new callbacks
        // object.
        chatMessageAdapterCallbacksWeakReference = new WeakReference<>(callbacks);
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(final int position) {
        final Cursor cursor = getCursor();
        return getItemViewType(position, cursor);
    }

    /**
     * Moves the cursor to the row, reads sender, type and chat id, and then restores the old
     * position, because both bindView and the resetCaches scan rely on the cursor staying on their
     * current row. It throws if the row cannot be reached or has no sender. ROOM_STATUS rows
     * become TYPE_STATUS whoever sent them.
     */
    private int getItemViewType(final int position, final Cursor cursor) {
        final int oldPosition = cursor.getPosition();
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("Can't move cursor to position: " + position);
        }

        final String sender = cursor.getString(cursor.getColumnIndex(Database.COLUMN_SENDER));
        if (sender == null) {
            throw new IllegalStateException("Message has no sender!");
        }

        final ChatMessage.Type type;
        type = ChatMessage.Type.fromInteger(cursor.getInt(cursor.getColumnIndex(Database.COLUMN_TYPE)));

        final long chatId = cursor.getLong(cursor.getColumnIndex(Database.COLUMN_CHAT_ID));
        // The name is taken from the first row inspected and reused for every later row until
        // resetCaches clears it.
        if (chatName == null) {
            chatName = databaseConnection.loadChat(chatId).getName();
        }
        // The position is restored before the classification switch. A starting position of -1,
        // before the first row, is also a valid target for moveToPosition.
        cursor.moveToPosition(oldPosition);

        final int ret;
        switch (type) {
            case TEXT:
            case UNKNOWN:
                if (sender.startsWith(me)) {
                    // For example, in a chat named "team@rooms" an own text becomes TYPE_ME, while
                    // in a chat named "Bob" it becomes TYPE_ME_SMS.
                    if (chatName.contains("@")) {
                        // This means: message in a GROUP / ROOM chat
                        // all my messages in group / room chats have a nickname
                        ret = TYPE_ME;
                    } else {
                        // 1 to 1 chat so all my messages are send as SMS
                        ret = TYPE_ME_SMS;
                    }
                } else {
                    ret = TYPE_OTHER;
                }
                break;
            case FILE:
                if (sender.startsWith(me)) {
                    ret = TYPE_ME_FILE;
                } else {
                    ret = TYPE_OTHER_FILE;
                }
                break;
            case ROOM_STATUS:
                ret = TYPE_STATUS;
                break;
            default:
                throw new IllegalStateException("Unknown view type for position: " + position);
        }

        return ret;
    }

    /**
     * Reads the type of the row the cursor is on; getItemViewType puts the cursor back afterwards.
     * The three text types go through inflateCellView to get a tinted bubble. File and status
     * layouts are inflated as they are, and each view keeps its holder as its tag for bindView.
     */
    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        final View view;
        final ChatMessageViewHolder holder;
        final int viewType = getItemViewType(cursor.getPosition());
        switch (viewType) {
            case TYPE_ME: {
                view =
                        inflateCellView(
                                context,
                                parent,
                                R.layout.chat_cell_self,
                                R.drawable.chat_bubble_self,
                                R.attr.bubbleMeColor,
                                true

                        );
            }
            break;
            case TYPE_ME_SMS: {
                view =
                        inflateCellView(
                                context,
                                parent,
                                R.layout.chat_cell_sms,
                                R.drawable.chat_bubble_self,
                                R.attr.bubbleSmsColor,
                                true

                        );
            }
            break;
            case TYPE_OTHER: {
                view =
                        inflateCellView(
                                context,
                                parent,
                                R.layout.chat_cell_other,
                                R.drawable.chat_bubble_partner,
                                R.attr.bubbleYouColor,
                                false
                        );
            }
            break;
            case TYPE_ME_FILE: {
                view = layoutInflater.inflate(R.layout.chat_cell_file_self, parent, false);
                holder = new ChatMessageViewHolder(view, true);
                view.setTag(holder);
            }
            break;
            case TYPE_OTHER_FILE: {
                view = layoutInflater.inflate(R.layout.chat_cell_file_other, parent, false);
                holder = new ChatMessageViewHolder(view, false);
                view.setTag(holder);
            }
            break;
            case TYPE_STATUS: {
                view = layoutInflater.inflate(R.layout.chat_cell_status, parent, false);
                final ChatStatusMessageViewHolder statusHolder = new ChatStatusMessageViewHolder(view);
                view.setTag(statusHolder);
            }
            break;
            default: {
                throw new IllegalStateException("Chat cell view type not defined for view type: " + viewType + " at "
                        + "position: " + cursor.getPosition());
            }
        }

        return view;
    }

    /**
     * Tints the bubble drawable with the color resolved from the theme attribute colorRes. It sets
     * the drawable as the background of the message TextView, not of the cell's root view.
     */
    private View inflateCellView(final Context context, final ViewGroup parent, final int layoutRes,
                                 final int backgroundRes,
                                 final int colorRes, final boolean isSelfMessage) {
        final View view = layoutInflater.inflate(layoutRes, parent, false);
        final ChatMessageViewHolder holder = new ChatMessageViewHolder(view, isSelfMessage);
        Drawable background = ContextCompat.getDrawable(context, backgroundRes);
        background = DrawableTintUtils.tintDrawable(background,
                Utils.getThemeColor(context, colorRes));
        setBackgroundDrawable(holder.textView, background);
        view.setTag(holder);
        return view;
    }

    /**
     * Order matters here. The decryption check and the date header run first for every type, and
     * only then is the type-specific content bound. Each getItemViewType call moves the cursor and
     * restores it, so the cursor stays on the bound row throughout.
     */
    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        final int position = cursor.getPosition();
        final ChatMessageViewHolder holder = (ChatMessageViewHolder) view.getTag();
        if (holder == null) {
            throw new IllegalStateException("No view holder for view at position: " + position);
        }

        // Relies on the column indexes cached by resetCaches for the current cursor. Both
        // changeCursor and swapCursor refresh those indexes.
        checkDecryptMessage(cursor);
        renderTimeLine(cursor, cursor.getPosition(), holder);

        final int viewType = getItemViewType(position);
        switch (viewType) {
            case TYPE_ME:
            case TYPE_ME_SMS:
            case TYPE_OTHER: {
                bindTextMessage(context, holder, cursor, getItemViewType(position));
            }

            break;

            case TYPE_ME_FILE: {
                bindTypeMeFile(holder, cursor);
            }

            break;

            case TYPE_OTHER_FILE: {
                bindTypeOtherFile(context, holder, cursor);
            }

            break;

            case TYPE_STATUS: {
                bindTypeStatus((ChatStatusMessageViewHolder) holder, cursor);
            }

            break;

            default:
                throw new IllegalStateException("Unknown view type to bind view: " + viewType + " at position: " +
                        position);
        }
    }

    /**
     * Returns at once when both encrypted-data-id columns are null in this row. Otherwise it loads
     * the full message by id and passes it to the service binder. Without a binder nothing happens
     * yet, but setServiceBinder later rebinds every row so the check runs again.
     */
    private void checkDecryptMessage(Cursor cursor) {
        if (cursor.isNull(this.columnIndexEncryptedDataId) &&
                cursor.isNull(this.columnIndexFileMediaTypeEncryptedDataId)) {
            return;
        }

        final long messageId = cursor.getLong(this.columnIndexId);
        final ChatMessage chatMessage = this.databaseConnection.loadMessageById(messageId);
        if (this.serviceBinder != null && chatMessage != null) {
            this.serviceBinder.checkDecryptMessage(chatMessage);
        }
    }

    protected void bindTextMessage(final Context context, final ChatMessageViewHolder holder,
                                   final Cursor cursor, final int viewType) {
        // The message text goes into the TextView exactly as it is read from the COLUMN_MESSAGE
        // column.
        holder.textView.setText(getMessageText(cursor));

        // The action-mode callback is set again on every bind because views are recycled. This way
        // it always captures the position, time and holder of the row currently shown.
        initTextViewActionMode(holder.textView, cursor.getPosition(),
                cursor.getLong(cursor.getColumnIndex(Database.COLUMN_PROPER_TIME)), holder);

        // The state is read for every text row but is turned into a ChatMessage.State only for own
        // messages, which display it.
        final int sentState = cursor.getInt(cursor.getColumnIndex(Database.COLUMN_STATE));

        if (holder.isSelf) {
            final ChatMessage.State chatMessageState = ChatMessage.State.fromInteger(sentState);
            renderSelfMessageState(cursor, chatMessageState, holder, viewType);
        } else {
            renderOtherUserInfo(context, cursor, cursor.getPosition(), holder.imgUserImage, holder.messageAuthor);
        }

        // Runs last, after the state or author info, and shows or hides the time according to the
        // action-mode flag.
        renderMessageTime(cursor.getLong(cursor.getColumnIndex(Database.COLUMN_PROPER_TIME)), holder);
    }

    private void initTextViewActionMode(final TextView textView, final int position, final long messageTime,
                                        final ChatMessageViewHolder holder) {
        // On create, each menu item is tinted, the shared flag is set, callbacks are told the
        // position, and this cell's time is shown at once. Returning true lets the action mode
        // start.
        textView.setCustomSelectionActionModeCallback(new SimpleActionModeCallback() {
            @Override
            public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
                for (int i = 0; i < menu.size(); i++) {
                    final MenuItem menuItem = menu.getItem(i);
                    MenuColorizer.colorMenuItem(menuItem, Utils.getThemeColor(mContext,
                            R.attr.navigationBarTintColor)
                    );
                }
                isOverflowMenuShowing = true;
                final ChatMessageAdapterCallbacks callbacks = chatMessageAdapterCallbacksWeakReference.get();
                if (callbacks != null) {
                    callbacks.onUpdateMessageTimeInListView(position);
                }
                renderMessageTime(messageTime, holder);
                return true;
            }

            @Override
            public void onDestroyActionMode(final ActionMode mode) {
                super.onDestroyActionMode(mode);
                // Clearing the flag makes every later renderMessageTime call hide its time.
                isOverflowMenuShowing = false;
                // post to next layout request before updating time to hidden
                textView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Rebinds every visible row. With the flag now false, each row hides its
                        // time.
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }

    protected void bindTypeMeFile(final ChatMessageViewHolder holder, final Cursor cursor) {
        bindMediaFile(holder, cursor);
        final int sentState = cursor.getInt(cursor.getColumnIndex(Database.COLUMN_STATE));
        final ChatMessage.State chatMessageState = ChatMessage.State.fromInteger(sentState);
        // Passes TYPE_ME rather than the row's real type. As a result, own files never show the
        // "sent via SMS" label in the SENT or DELIVERED states.
        renderSelfMessageState(cursor, chatMessageState, holder, TYPE_ME);
    }

    protected void bindTypeOtherFile(final Context context, final ChatMessageViewHolder holder, final Cursor cursor) {
        // A holder built for own messages here means the layout and the row type do not match, so
        // binding stops with an exception.
        if (holder.isSelf) {
            throw new IllegalStateException();
        }
        bindMediaFile(holder, cursor);
        renderOtherUserInfo(context, cursor, cursor.getPosition(), holder.imgUserImage, holder.messageAuthor);
    }

    /**
     * Called by bindTypeMeFile and bindTypeOtherFile
     */
    private void bindMediaFile(final ChatMessageViewHolder holder, final Cursor cursor) {
        final long messageId = cursor.getLong(this.columnIndexId);

        if (messageId != holder.getMessageId()) {
            holder.setMessageId(messageId);

            // The thumbnail URI is built from the message id and the THUMBNAIL file type, and it
            // is decoded through PicassoEncrypted's Picasso instance.
            final Uri imageUri = PicassoEncrypted.createImageUri(messageId, XFile.FileType.THUMBNAIL);
            picassoEncrypted
                    .getPicasso()
                    .load(imageUri)
                    .error(R.drawable.image_load_error)
                    .transform(holder.isSelf ? fileThumbnailSelfTransformation : fileThumbnailOtherTransformation)
                    .into(holder);
        }

        // For videos, the full message is loaded to check whether the original file exists locally
        // and whether the video is busy. For example, a file from another user whose original is
        // on disk, with no download in progress, shows the plain play icon and hides the progress
        // bar.
        final int typeId = cursor.getInt(this.columnIndexFileMediaType);
        if (typeId == ChatMessage.FileMediaType.VIDEO.getValue()) {
            final ChatMessage chatMessage = this.databaseConnection.loadMessageById(messageId);

            boolean originalAvailable = false;
            try {
                // A non-null local file for the ORIGINAL type counts as available. An IOException
                // leaves the flag false, so the thumbnail-style icon is shown.
                originalAvailable = FileHelper.getLocalFile(serviceBinder, chatMessage, XFile.FileType.ORIGINAL) != null;
            } catch (final IOException ioe) {
                // on IO exception we ignore the file and use ui based on thumbnails
            }

            final ChatMessageAdapterCallbacks callbacks = chatMessageAdapterCallbacksWeakReference.get();

            // A video counts as busy while it is still being sent, or while the callbacks report
            // that a download of this message is in progress.
            final boolean videoBusy = chatMessage.getState() == ChatMessage.State.SENDING ||
                    (callbacks != null && callbacks.isVideoDownloadInProgress(messageId));

            holder.videoProgressBar.setVisibility(videoBusy ? View.VISIBLE : View.GONE);
            holder.setTransparent(!originalAvailable || videoBusy);
            holder.play.setVisibility(!videoBusy ? View.VISIBLE : View.GONE);
            holder.play.setImageResource(originalAvailable ?
                    R.drawable.ic_video_play :
                    R.drawable.ic_video_play_thumbnail);
        } else {
            // Resets alpha and hides the video controls, because a recycled holder may still show
            // the state of an earlier video row.
            holder.imageView.setAlpha(1.0f);
            holder.play.setVisibility(View.GONE);
            holder.videoProgressBar.setVisibility(View.GONE);
        }
        // The click listener is set again on each bind so that the event carries this row's
        // message id together with the image view.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                eventBus.post(new DisplayFileEvent(holder.imageView, messageId));
            }
        });
        renderMessageTime(cursor.getLong(cursor.getColumnIndex(Database.COLUMN_PROPER_TIME)), holder);
    }

    /**
     * Sets only the status text. The date header for status rows was already handled by
     * renderTimeLine in bindView.
     */
    protected void bindTypeStatus(final ChatStatusMessageViewHolder holder, final Cursor cursor) {
        holder.statusText.setText(getMessageText(cursor));
    }

    /**
     * First resets every state element to its default, because a recycled holder may still show an
     * earlier row's failure. It then adjusts the cell per state. For example, an acknowledged row
     * with id 42 shows "delivered" when idOfLastReadMessage is 42, and hides the label when it is
     * 41.
     */
    protected void renderSelfMessageState(final Cursor cursor, final ChatMessage.State sentState,
                                          final ChatMessageViewHolder holder, final int viewType) {
        if (!holder.isSelf) {
            throw new IllegalStateException();
        }

        holder.setTransparent(false);
        holder.acknowledged.setTypeface(Typeface.DEFAULT);
        holder.acknowledged.setTextColor(acknowledgedColor);
        holder.acknowledged.setVisibility(View.VISIBLE);
        holder.resendMessage.setVisibility(View.GONE);
        holder.deleteMessage.setVisibility(View.GONE);
        final int position = cursor.getPosition();

        switch (sentState) {
            case SENDING:
                holder.setTransparent(true);
                holder.acknowledged.setText(R.string.sending);
                break;
            case SENT:
            case DELIVERED:
                // Only SMS messages show a label in these states
                if (viewType == TYPE_ME_SMS) {
                    holder.acknowledged.setVisibility(View.VISIBLE);
                    holder.acknowledged.setText(R.string.sent_via_sms);
                } else {
                    holder.acknowledged.setVisibility(View.GONE);
                }

                break;
            case DELIVERY_ACKNOWLEDGED:
                //Only the last read message should show its status
                if (idOfLastReadMessage == cursor.getLong(cursor.getColumnIndex(Database.COLUMN_ID))) {
                    holder.acknowledged.setText(R.string.delivered);
                } else {
                    holder.acknowledged.setVisibility(View.GONE);
                }
                break;
            case FAILED:
                holder.setTransparent(true);
                holder.acknowledged.setTypeface(Typeface.DEFAULT_BOLD);
                holder.acknowledged.setTextColor(acknowledgedFailedColor);
                holder.acknowledged.setText(R.string.failed);
                enableActionButtons(holder, position);
                break;
            // UNKNOWN shows the same red "failed" label and the same buttons as FAILED, but in
            // normal weight and without making the cell transparent.
            case UNKNOWN:
                holder.acknowledged.setTextColor(acknowledgedFailedColor);
                holder.acknowledged.setText(R.string.failed);
                enableActionButtons(holder, position);
                break;
            default:
                throw new IllegalStateException("Unknown chat message state: " + sentState.name());
        }
    }

    /**
     * Both listeners capture the position from bind time. The callbacks therefore receive the
     * row's position as it was when the cell was last bound.
     */
    private void enableActionButtons(final ChatMessageViewHolder holder, final int position) {
        holder.resendMessage.setVisibility(View.VISIBLE);
        holder.resendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final ChatMessageAdapterCallbacks callbacks = chatMessageAdapterCallbacksWeakReference.get();
                if (callbacks != null) {
                    callbacks.onFailedMessageRetry(position);
                }
            }
        });
        holder.deleteMessage.setVisibility(View.VISIBLE);
        holder.deleteMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final ChatMessageAdapterCallbacks callbacks = chatMessageAdapterCallbacksWeakReference.get();
                if (callbacks != null) {
                    callbacks.onFailedMessageDelete(position);
                }
            }
        });
    }

    /**
     * Stores this row's sender and finds the previous row's sender, either from the cache or by
     * reading the row above and moving back. The author name is shown only in group chats, and
     * only when the sender differs from the previous row. For example, two consecutive messages
     * from the same sender show the name and avatar on the first message only.
     */
    protected void renderOtherUserInfo(final Context context, final Cursor cursor, final int position,
                                       final ImageView userImageView, final TextView authorView) {
        final String author = cursor.getString(cursor.getColumnIndex(Database.COLUMN_SENDER));
        cachedUserJids.put(position, author);

        String previousMessageAuthor = cachedUserJids.get(position - 1);
        // Row 0 has no previous row, so previousMessageAuthor stays null there and that row always
        // gets an avatar.
        if (previousMessageAuthor == null && position > 0 && cursor.moveToPosition(position - 1)) {
            previousMessageAuthor = cursor.getString(cursor.getColumnIndex(Database.COLUMN_SENDER));
            cachedUserJids.put(position - 1, previousMessageAuthor);
            // Moving back is needed because the later reads in bindView expect the cursor to be on
            // this row.
            cursor.moveToPosition(position); // move back
        }

        setUserImage(userImageView, position, author, previousMessageAuthor);

        if (Chat.TYPE_GROUP.equals(chatType) && !author.equals(previousMessageAuthor)) {
            final String authorName = dynamicDataProvider.getUserName(author, strUnknown);

            authorView.setVisibility(View.VISIBLE);
            authorView.setText(authorName);
            // The placeholder name is not cached, so a name that is unknown now is looked up again
            // on a later bind.
            if (!strUnknown.equals(authorName)) {
                cachedUserNames.put(position, authorName);
            }
        } else {
            authorView.setVisibility(View.GONE);
        }
    }

    /**
     * A repeated sender's avatar becomes INVISIBLE rather than GONE, so it keeps its layout space.
     * Its listener is cleared so that a listener left from a recycled row cannot fire. Otherwise
     * the picture is loaded at avatar size, and a click reports the sender to the callbacks.
     */
    protected void setUserImage(final ImageView userImageView, final int position, final String messageAuthor,
                                final String previousMessageAuthor) {
        if (messageAuthor.equals(previousMessageAuthor)) {
            userImageView.setVisibility(View.INVISIBLE);
            userImageView.setOnClickListener(null);
        } else {
            userImageView.setVisibility(View.VISIBLE);
            String authorName = cachedUserNames.get(position);
            if (authorName == null) {
                authorName = dynamicDataProvider.getUserName(messageAuthor, strUnknown);
                cachedUserNames.put(position, authorName);
            }

            profilePictureLoader.loadUserPicture(messageAuthor, userImageView, R.dimen.two_line_item_avatar_size);
            userImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final ChatMessageAdapterCallbacks callback = chatMessageAdapterCallbacksWeakReference.get();

                    if (callback != null) {
                        callback.clickedOnAvatar(messageAuthor);
                    }
                }
            });
        }
    }

    /**
     * Shows a date header on row 0 and on any row sent more than one hour after the previous row.
     * Positions marked once stay marked until resetCaches runs. For example, a message at 11:00:01
     * after one at 10:00:00 gets a header, while one at exactly 11:00:00 does not.
     */
    protected void renderTimeLine(final Cursor cursor, final int position, final ChatMessageViewHolder holder) {
        if (positionsOfSeparators.indexOfKey(position) < 0) {
            final long timeOfCurrentMessage = cursor.getLong(cursor.getColumnIndex(Database.COLUMN_PROPER_TIME));
            long timeOfLastMessage = -1;
            if (position > 0) {
                // The cursor is moved back to this row afterwards, because the rest of bindView
                // reads from it.
                cursor.moveToPosition(position - 1);
                timeOfLastMessage = cursor.getLong(cursor.getColumnIndex(Database.COLUMN_PROPER_TIME));
                cursor.moveToPosition(position);
            }

            if (timeOfLastMessage == -1 || areMessagesAnHourAway(timeOfLastMessage, timeOfCurrentMessage)) {
                positionsOfSeparators.put(position, true);
            }
        }
        if (positionsOfSeparators.get(position)) {
            holder.txtHeaderDate.setVisibility(View.VISIBLE);
            // The helper's formatted string is parsed as HTML, so any markup in it is rendered
            // inside the header.
            holder.txtHeaderDate.setText(formatDateTimeString(cursor));
        } else {
            holder.txtHeaderDate.setVisibility(View.GONE);
        }
    }

    private CharSequence formatDateTimeString(final Cursor cursor) {
        return Html.fromHtml(CursorHelper.getFormattedTimeString(mContext, cursor));
    }

    /**
     * Uses the device's locale time format taken from the context. The time is visible only while
     * the action-mode flag is set.
     */
    protected synchronized void renderMessageTime(final long messageTime, final ChatMessageViewHolder holder) {
        if (isOverflowMenuShowing) {
            holder.messageTime.setVisibility(View.VISIBLE);
            holder.messageTime.setText(timeFormat.format(messageTime));
        } else {
            holder.messageTime.setVisibility(View.GONE);
        }
    }

    /**
     * A non-null binder triggers a rebind of all rows, so the decryption checks and local-file
     * checks that need it run again. Passing null only clears the binder.
     */
    public void setServiceBinder(final ServiceBinder serviceBinder) {
        this.serviceBinder = serviceBinder;
        if (serviceBinder != null) {
            notifyDataSetChanged();
        }
    }

    // helper

    protected void setBackgroundDrawable(final TextView textView, final Drawable backgroundDrawable) {
        // View.setBackground exists only from API 16 (JELLY_BEAN). Older releases use the
        // deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            textView.setBackgroundDrawable(backgroundDrawable);
        } else {
            textView.setBackground(backgroundDrawable);
        }
    }

    /**
     * The comparison is strict. With an earlier time of 1,000,000 ms, a later time of 4,600,001
     * returns true and 4,600,000 returns false.
     */
    private static boolean areMessagesAnHourAway(final long timeOfThisMessage, final long timeOfNextMessage) {
        return TimeUnit.HOURS.toMillis(1) + timeOfThisMessage < timeOfNextMessage;
    }

    private static String getMessageText(final Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(Database.COLUMN_MESSAGE));
    }

    /**
     * Refreshes the column indexes, or sets them to -1 for a null cursor. It clears the caches
     * keyed by position, then walks from the last row backward to find the newest own TYPE_ME or
     * TYPE_ME_FILE row in the DELIVERY_ACKNOWLEDGED state. TYPE_ME_SMS rows are not considered. A
     * null or empty cursor sets idOfLastReadMessage to -1.
     */
    private void resetCaches(final Cursor cursor) {
        if (cursor != null) {
            this.columnIndexEncryptedDataId = cursor.getColumnIndex(ChatMessageDao.Properties.EncryptedDataId.columnName);
            this.columnIndexFileMediaTypeEncryptedDataId =
                    cursor.getColumnIndex(ChatMessageDao.Properties.FileMediaTypeEncryptedDataId.columnName);
            this.columnIndexFileMediaType =
                    cursor.getColumnIndex(ChatMessageDao.Properties.FileMediaType.columnName);
            this.columnIndexId =
                    cursor.getColumnIndex(ChatMessageDao.Properties.Id.columnName);
        } else {
            this.columnIndexEncryptedDataId = -1;
            this.columnIndexFileMediaTypeEncryptedDataId = -1;
            this.columnIndexFileMediaType = -1;
            this.columnIndexId = -1;
        }

        cachedUserNames.clear();
        cachedUserJids.clear();
        positionsOfSeparators.clear();
        if (cursor != null && cursor.moveToLast()) {
            final int columnStateIndex = cursor.getColumnIndex(Database.COLUMN_STATE);
            final int columnIdIndex = cursor.getColumnIndex(Database.COLUMN_ID);
            do {
                // The new cursor is passed in explicitly, because at this point the adapter still
                // holds the old cursor; super.changeCursor and super.swapCursor run after this
                // method.
                final int viewType = getItemViewType(cursor.getPosition(), cursor);
                if (viewType == TYPE_ME || viewType == TYPE_ME_FILE) {
                    if (cursor.getInt(columnStateIndex) == ChatMessage.State.DELIVERY_ACKNOWLEDGED.getValue()) {
                        idOfLastReadMessage = cursor.getLong(columnIdIndex);
                        break;
                    }
                }
            } while (cursor.moveToPrevious());
        } else {
            idOfLastReadMessage = -1;
        }

        // The chat name loaded during the scan is discarded. The next getItemViewType call loads
        // it again from a row of the new cursor.
        chatName = null;
    }
}
