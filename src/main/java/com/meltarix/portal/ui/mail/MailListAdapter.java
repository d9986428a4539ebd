/*
 * Turns rows of a mail cursor into list item views, choosing a compact or full row layout from a
 * stored preference when the adapter is built. bindView caches the row's child views in a
 * MailListViewHolder tag and fills the fields every row shares: seal image, subject, preview, date
 * and status icons. It then branches on the is_nma column to decorateNMAMessage or
 * decorateMessage. Both of those call getSender, which builds a recipient line in place of the
 * sender for sent and drafts folders. Ids added to pendingDismissItems make their rows render as
 * one shared blank view until swapCursor clears the set.
 */
package com.meltarix.portal.ui.mail;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletix.k9.R;
import com.melletix.k9.mail.Address;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.meltarix.portal.android.lib.util.DeviceUtils;
import com.meltarix.portal.helper.FolderHelper;
import com.meltarix.portal.ui.BaseActivity;

import java.util.HashSet;
import java.util.Set;

public class MailListAdapter extends CursorAdapter {

    /**
     * View type ids returned by getItemViewType. getViewTypeCount returns 2 to match them, so the
     * list recycles blank and normal rows in separate pools and never hands emptyView to bindView.
     */
    protected static final int VIEW_ITEM_NORMAL = 0;
    protected static final int VIEW_ITEM_EMPTY = 1;

    protected final Typeface regularTypeface;
    protected final Typeface lightTypeface;
    protected final Picasso picasso;
    /**
     * One blank view returned for every pending-dismiss row; it is created once here, not inflated
     * per row.
     */
    protected final View emptyView;
    /**
     * Message ids, as returned by getItemId, whose rows should render as emptyView. Keyed by id
     * rather than position so a row stays blank even when other rows shift.
     */
    protected final Set<Long> pendingDismissItems = new HashSet<>();

    private final MailSelectorInterface mailSelector;
    private final LayoutInflater inflater;
    /**
     * Stays -1 until setFolderType is called. getSender compares it with FolderHelper's sent and
     * drafts types on every bind.
     */
    private int folderType = -1;
    private static final String COMMA_DIVIDOR = ", ";
    private static final String DIVIDOR = " ";
    /**
     * Localized "to" prefix, loaded on first use in initSenderField and reused for every later
     * row.
     */
    private String toText;
    /**
     * Read once in the constructor, so changing the preference later does not change the layout
     * newView inflates for this adapter.
     */
    boolean useCompactLayout = false;
    private boolean isUnifiedInbox = false;

    public MailListAdapter(Context context, MailSelectorInterface mailSelector) {
        // Starts with no cursor and flags 0, so CursorAdapter registers no content observer; rows
        // appear once a cursor is supplied through swapCursor.
        super(context, null, 0);
        emptyView = new View(context);
        this.mailSelector = mailSelector;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Both typefaces are loaded once and shared by all rows; decorateMessage switches between
        // them by read state.
        regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        lightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
        picasso = Picasso.with(context);
        useCompactLayout = PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("preference_use_old_layout", false);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return useCompactLayout ? inflater.inflate(R.layout.message_list_item_compact, null) : inflater
               .inflate(R.layout.message_list_item, null);
    }

    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        // Only a value of exactly 1 takes the decorateNMAMessage path; any other value renders a
        // regular row.
        boolean isNMA = cursor.getInt(cursor.getColumnIndex("is_nma")) == 1;

        String subject = cursor.getString(cursor.getColumnIndex("subject"));
        String preview = cursor.getString(cursor.getColumnIndex("preview"));
        String trustedSealURL = cursor.getString(cursor.getColumnIndex("seal_uri"));

        final MailListViewHolder viewHolder;
        // A freshly inflated view has no tag, so its children are looked up once and stored.
        // Recycled views reuse the stored holder.
        if (view.getTag() != null) {
            viewHolder = (MailListViewHolder) view.getTag();
        } else {
            viewHolder = new MailListViewHolder();
            viewHolder.content = view.findViewById(R.id.content_of_mailitem);
            viewHolder.txtFrom = (TextView) view.findViewById(R.id.txtFrom);
            viewHolder.txtSubject = (TextView) view.findViewById(R.id.txtSubject);
            viewHolder.txtPreview = (TextView) view.findViewById(R.id.txtMessage);
            viewHolder.txtDate = (TextView) view.findViewById(R.id.txtDate);
            viewHolder.chkSelected = (CheckBox) view.findViewById(R.id.checkbox_selection);
            viewHolder.imgAttachmentIcon = (ImageView) view.findViewById(R.id.imgAttachmentIcon);
            viewHolder.draftSyncIcon = (ImageView) view.findViewById(R.id.imgSyncFailed);
            viewHolder.imgAnsweredIcon = (ImageView) view.findViewById(R.id.imgAnsweredIcon);
            viewHolder.imgForwardedIcon = (ImageView) view.findViewById(R.id.imgForwardedIcon);
            viewHolder.trustedSeal = (ImageView) view.findViewById(R.id.trustedSeal);
            viewHolder.trustedBrand = (ImageView) view.findViewById(R.id.trustedBrand);
            viewHolder.imagesContainer = (LinearLayout) view.findViewById(R.id.images_container);
            viewHolder.imgIsEncrypted = (ImageView) view.findViewById(R.id.pgpIcon);
            viewHolder.imgNMAIcon = (ImageView) view.findViewById(R.id.imgNMAIcon);
            viewHolder.imgStarredIcon = (ImageView) view.findViewById(R.id.imgStarredIcon);
            view.setTag(viewHolder);
        }

        // A null or empty seal_uri hides the seal. Otherwise Picasso loads the URI-decoded string,
        // with fit() sizing the image to the ImageView.
        if (TextUtils.isEmpty(trustedSealURL)) {
            viewHolder.trustedSeal.setVisibility(View.GONE);
        } else {
            viewHolder.trustedSeal.setVisibility(View.VISIBLE);
            picasso.load(Uri.decode(trustedSealURL))
                    .fit()
                    .noFade()
                    .into(viewHolder.trustedSeal);
        }


        // The row root is reset to white on every bind. Selection color is applied to the content
        // child instead.
        view.setBackgroundColor(Color.WHITE);
        viewHolder.txtSubject.setText(subject);
        viewHolder.txtPreview.setText(preview);

        String dateColumn;
        long date = cursor.getLong(cursor.getColumnIndex("date"));
        // Rows dated today show the time-formatted column and older rows the date-formatted one.
        // For example, a message from this morning shows its time, while one from last week shows
        // its date.
        if (DateUtils.isToday(date)) {
            dateColumn = "date_time_formatted";
        } else {
            dateColumn = "date_date_formatted";
        }

        viewHolder.txtDate.setText(cursor.getString(cursor.getColumnIndex(dateColumn)));
        // Answered and forwarded icons appear only when their flag column is exactly 1.
        viewHolder.imgAnsweredIcon.setVisibility(cursor.getInt(cursor.getColumnIndex("answered")) == 1 ? View.VISIBLE
                :
                                                 View.GONE);
        viewHolder.imgForwardedIcon.setVisibility(cursor.getInt(cursor.getColumnIndex("forwarded")) == 1 ?
                                                  View.VISIBLE : View.GONE);
        // Any non-zero sync_status shows this icon, which is the view with id imgSyncFailed.
        viewHolder.draftSyncIcon.setVisibility(cursor.getInt(cursor.getColumnIndex("sync_status")) ==
                                               0 ? View.GONE : View.VISIBLE);
        // Reset on every bind so a recycled row does not keep the clickable state of an earlier
        // is_nma row; decorateNMAMessage turns it back on when that row has a link.
        viewHolder.imagesContainer.setClickable(false);

        if (isNMA) {
            decorateNMAMessage(context, viewHolder, cursor);
        } else {
            decorateMessage(context, viewHolder, cursor);
        }
    }

    /**
     * Renders an is_nma row. Subject and sender are bold when unread, and the date is always bold.
     * There is no selection checkbox and no encryption, star or attachment icon. When trusted_logo
     * is set, a tappable icon opens that value in the browser.
     */
    private void decorateNMAMessage(final Context context, MailListViewHolder viewHolder, final Cursor cursor) {
        boolean isUnread = cursor.getInt(cursor.getColumnIndex("unread")) == 1;
        String brandImageURL = cursor.getString(cursor.getColumnIndex("trusted_logo"));
        String from = getSender(context, cursor);

        viewHolder.trustedBrand.setVisibility(View.GONE);

        viewHolder.txtSubject.setTypeface(null, isUnread ? Typeface.BOLD : Typeface.NORMAL);

        viewHolder.txtFrom.setVisibility(View.VISIBLE);
        viewHolder.txtFrom.setTypeface(null, isUnread ? Typeface.BOLD : Typeface.NORMAL);
        viewHolder.txtFrom.setText(from);

        viewHolder.imgIsEncrypted.setVisibility(View.GONE);
        viewHolder.imgStarredIcon.setVisibility(View.GONE);
        viewHolder.imgAttachmentIcon.setVisibility(View.GONE);

        // Throws ClassCastException if the adapter's context is not a BaseActivity. The report
        // runs on every bind, including rebinds while scrolling.
        BaseActivity baseActivity = (BaseActivity) context;
        baseActivity.getUserActionPerformer().trackNMADisplay(cursor.getString(cursor.getColumnIndex("uid")));

        // INVISIBLE keeps the checkbox's layout space. Its listener and the content's touch
        // delegate are removed so a recycled regular row cannot still toggle selection from this
        // row.
        viewHolder.chkSelected.setVisibility(View.INVISIBLE);
        viewHolder.chkSelected.setOnClickListener(null);
        viewHolder.content.setBackgroundColor(context.getResources().getColor(R.color.listItemNotSelected));
        removeCheckboxExpandedTouchArea(viewHolder.content);
        viewHolder.txtDate.setTypeface(null, Typeface.BOLD);
        // Here trusted_logo is a link target opened on click, whereas decorateMessage loads it as
        // an image.
        if (TextUtils.isEmpty(brandImageURL)) {
            viewHolder.imgNMAIcon.setVisibility(View.GONE);
        } else {
            viewHolder.imgNMAIcon.setVisibility(View.VISIBLE);
            viewHolder.imgNMAIcon.setImageResource(R.drawable.ic_advertising_option_icon);
            viewHolder.imagesContainer.setClickable(true);
            expandTrustedBrandTouchArea(context, viewHolder, brandImageURL);
        }
    }

    /**
     * Renders a regular row. A brand image replaces the sender text when trusted_logo is set, and
     * encryption, star and attachment icons are shown as needed. Typefaces and colors follow read
     * state, and the selection checkbox is bound to mailSelector through the row's _id.
     */
    private void decorateMessage(final Context context, final MailListViewHolder viewHolder, Cursor cursor) {
        final long mailId = cursor.getLong(cursor.getColumnIndex("_id"));
        final String logoURL = cursor.getString(cursor.getColumnIndex("trusted_logo"));
        boolean isUnread = cursor.getInt(cursor.getColumnIndex("unread")) == 1;
        boolean isStarred = cursor.getInt(cursor.getColumnIndex("starred")) == 1;
        String from = getSender(context, cursor);

        String pgpType = cursor.getString(cursor.getColumnIndex("pgpType"));
        // Encrypted when pgpType contains pgp/inline or pgp/mime; a null pgpType counts as not
        // encrypted.
        boolean isEncrypted = (pgpType != null && (pgpType.contains("pgp/inline") || pgpType.contains("pgp/mime")));

        if (TextUtils.isEmpty(logoURL)) {
            viewHolder.trustedBrand.setVisibility(View.GONE);
            viewHolder.txtFrom.setVisibility(View.VISIBLE);
            viewHolder.txtFrom.setText(from);
        } else {
            // The sender text is filled even though hidden, so onError can reveal it if the image
            // fails to load.
            viewHolder.txtFrom.setText(from);
            viewHolder.txtFrom.setVisibility(View.GONE);
            viewHolder.trustedBrand.setVisibility(View.VISIBLE);

            picasso.load(Uri.decode(logoURL))
                    .fit()
                    .noFade()
                    .into(viewHolder.trustedBrand, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                            // When the image fails to load, the row falls back to the text sender
                            // and hides the empty image slot.
                            viewHolder.txtFrom.setVisibility(View.VISIBLE);
                            viewHolder.trustedBrand.setVisibility(View.GONE);
                        }
                    });
        }

        if (isEncrypted) {
            viewHolder.imgIsEncrypted.setVisibility(View.VISIBLE);
        } else {
            viewHolder.imgIsEncrypted.setVisibility(View.GONE);
        }

        viewHolder.imgNMAIcon.setVisibility(View.GONE);
        // An unstarred row uses INVISIBLE rather than GONE, so the star keeps its slot.
        viewHolder.imgStarredIcon.setVisibility(isStarred ? View.VISIBLE : View.INVISIBLE);

        // Encrypted rows never show the attachment icon, whatever has_attachments holds.
        if (isEncrypted) {
            viewHolder.imgAttachmentIcon.setVisibility(View.GONE);
        } else {
            viewHolder.imgAttachmentIcon.setVisibility(cursor.getInt(cursor.getColumnIndex("has_attachments")) == 1 ?
                                                       View.VISIBLE :
                                                       View.GONE);
        }

        // Unread rows use the regular typeface with bold sender, subject and date plus the unread
        // colors. Read rows use the light typeface, except the date, which stays regular and not
        // bold.
        if (isUnread) {
            viewHolder.txtPreview.setTypeface(regularTypeface, Typeface.NORMAL);

            viewHolder.txtFrom.setTypeface(regularTypeface, Typeface.BOLD);
            viewHolder.txtSubject.setTypeface(regularTypeface, Typeface.BOLD);
            viewHolder.txtSubject.setTextColor(context.getResources().getColor(R.color.mailUnreadSubjectColor));
            viewHolder.txtDate.setTypeface(regularTypeface, Typeface.BOLD);
            viewHolder.txtDate.setTextColor(context.getResources().getColor(R.color.mailUnreadDateColor));
        } else {
            viewHolder.txtFrom.setTypeface(lightTypeface, Typeface.NORMAL);
            viewHolder.txtPreview.setTypeface(lightTypeface, Typeface.NORMAL);
            viewHolder.txtSubject.setTypeface(lightTypeface, Typeface.NORMAL);
            viewHolder.txtSubject.setTextColor(context.getResources().getColor(R.color.mailReadSubjectColor));
            viewHolder.txtDate.setTypeface(regularTypeface, Typeface.NORMAL);
            viewHolder.txtDate.setTextColor(context.getResources().getColor(R.color.mailReadDateColor));
        }
        // Makes the strip from the row's left edge to the preview's left edge, at full row height,
        // forward touches to the checkbox.
        expandCheckboxTouchArea(viewHolder.content, viewHolder.chkSelected, viewHolder.txtPreview);
        viewHolder.chkSelected.setVisibility(View.VISIBLE);
        viewHolder.chkSelected.setChecked(mailSelector.isSelected(mailId));
        // The id lives on the checkbox because the view is recycled. The listener reads it from
        // the tag at click time and ignores any view or tag of another type.
        viewHolder.chkSelected.setTag(mailId);
        viewHolder.chkSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v instanceof CheckBox && v.getTag() instanceof Long) {
                    long selectedMessageId = (Long) v.getTag();
                    // The CheckBox has already toggled when onClick runs, so isChecked is the new
                    // state; it is recorded first and then used to repaint the background.
                    mailSelector.setSelected(selectedMessageId, ((CheckBox) v).isChecked());
                    viewHolder.content.setBackgroundColor(
                            ((CheckBox) v).isChecked() ? context.getResources().getColor
                                                            (R.color.listItemSelected) : context.getResources()
                                                                                             .getColor(R
                                                                                                               .color
                                                                                                               .listItemNotSelected));
                }
            }
        });
        // Background follows the selector's state on every bind, so a recycled row shows the
        // current selection rather than its previous row's.
        viewHolder.content.setBackgroundColor(
                mailSelector.isSelected(mailId) ?
                context.getResources().getColor(R.color.listItemSelected) :
                context.getResources().getColor(R.color.listItemNotSelected));
    }

    /**
     * Returns the sender column, or for sent and drafts folders outside the unified inbox a line
     * listing the recipients from to_column, cc and bcc.
     */
    private String getSender(Context context, Cursor cursor) {
        String sender = cursor.getString(cursor.getColumnIndex("sender"));
        if (!isUnifiedInbox && (folderType == FolderHelper.FOLDER_TYPE_SENT || folderType == FolderHelper.FOLDER_TYPE_DRAFTS)) {
            String to = cursor.getString(cursor.getColumnIndex("to_column"));
            String cc = cursor.getString(cursor.getColumnIndex("cc"));
            String bcc = cursor.getString(cursor.getColumnIndex("bcc"));
            sender = initSenderField(context, to, cc, bcc);
        }
        return sender;
    }

    /**
     * Joins the prefix and the names from each non-empty field: the first present field follows a
     * space, later ones a comma. For example, to "A", empty cc and bcc "B" give prefix + " A, B".
     * With all three empty, only the prefix is returned.
     */
    private String initSenderField(Context context, String to, String cc, String bcc) {
        if (TextUtils.isEmpty(toText)) {
            toText = context.getString(R.string.message_view_to);
        }

        String senderField = toText;
        boolean isCommaNeeded = false;

        if (!TextUtils.isEmpty(to)) {
            Address[] addresses = Address.unpack(to);
            senderField += DIVIDOR + Address.getNames(addresses);
            isCommaNeeded = true;
        }
        if (!TextUtils.isEmpty(cc)) {
            Address[] addresses = Address.unpack(cc);
            senderField += (isCommaNeeded ? COMMA_DIVIDOR : DIVIDOR) + Address.getNames(addresses);
            isCommaNeeded = true;
        }
        if (!TextUtils.isEmpty(bcc)) {
            Address[] addresses = Address.unpack(bcc);
            senderField += (isCommaNeeded ? COMMA_DIVIDOR : DIVIDOR) + Address.getNames(addresses);
        }
        return senderField;
    }

    /**
     * Makes the images container easier to tap and opens url when it is clicked. Nothing happens
     * if its parent is not a View. The work is posted to the parent so the hit rect is read after
     * layout.
     */
    protected void expandTrustedBrandTouchArea(final Context context,
                                               final MailListViewHolder viewHolder,
                                               final String url) {
        final Class<View> c = View.class;
        ViewParent viewParent = viewHolder.imagesContainer.getParent();

        if (c.isInstance(viewParent)) {
            final View parentView = (View) viewParent;
            parentView.post(new Runnable() {
                @Override
                public void run() {
                    Rect touchableRect = new Rect();
                    viewHolder.imagesContainer.getHitRect(touchableRect);
                    int leftRightOffset = DeviceUtils.dpToPx(context, 20f);
                    int topOffset = DeviceUtils.dpToPx(context, 20f);
                    // The rect reaches up to the parent's top edge, 20dp past the container on the
                    // left and right, and 20dp below its bottom.
                    touchableRect.top = 0;
                    touchableRect.right += leftRightOffset;
                    touchableRect.left -= leftRightOffset;
                    touchableRect.bottom += topOffset;
                    TouchDelegate touchDelegate =
                            new TouchDelegate(touchableRect, viewHolder.imagesContainer);
                    // A view holds a single TouchDelegate, so this replaces any delegate the
                    // parent had before.
                    parentView.setTouchDelegate(touchDelegate);
                    viewHolder.imagesContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startBrowserWithUrl(url, context);
                        }
                    });
                }
            });
        }
    }

    /**
     * Posted so the bounds are read after layout. The delegate replaces any earlier one on
     * bigView, and touches inside the rect are sent to smallView.
     */
    protected void expandCheckboxTouchArea(final View bigView,
                                           final View smallView,
                                           final View rightLimitView) {
        bigView.post(new Runnable() {
            @Override
            public void run() {
                // Posted so that the views are laid out before their bounds are read
                Rect rect = new Rect(0, 0, rightLimitView.getLeft(), bigView.getHeight());
                bigView.setTouchDelegate(new TouchDelegate(rect, smallView));
            }
        });
    }

    /**
     * Also posted, so it runs after any earlier posted runnable on the same view and the delegate
     * ends up cleared.
     */
    protected void removeCheckboxExpandedTouchArea(final View bigView) {
        bigView.post(new Runnable() {
            @Override
            public void run() {
                bigView.setTouchDelegate(null);
            }
        });
    }

    /**
     * startActivity throws ActivityNotFoundException if no installed app can view the parsed URI.
     */
    protected void startBrowserWithUrl(String url, Context context) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(browserIntent);
    }

    /**
     * Moves the cursor to the position first and throws IllegalStateException if that fails. It
     * returns the shared blank view for pending-dismiss rows; otherwise CursorAdapter reuses or
     * inflates a view and binds it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Cursor cursor = getCursor();

        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        View view;
        if (isPendingDismiss(position)) {
            view = emptyView;
        } else {
            view = super.getView(position, convertView, parent);
        }

        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // getItemId returns the row's _id from the cursor, so membership is checked by message id.
        return pendingDismissItems.contains(getItemId(position)) ? VIEW_ITEM_EMPTY : VIEW_ITEM_NORMAL;
    }

    /**
     * Returns false when the id is already pending. This call does not notify the list, so the row
     * turns blank the next time getView runs for it.
     */
    public boolean putPendingDismiss(Long id) {
        return pendingDismissItems.add(id);
    }

    public boolean isPendingDismiss(int position) {
        return getItemViewType(position) == VIEW_ITEM_EMPTY;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Cleared before the swap so ids from the old cursor do not blank rows in the new one.
        pendingDismissItems.clear();
        return super.swapCursor(newCursor);

    }

    /**
     * Read by getSender on each bind; rows already on screen keep their text until they are
     * rebound.
     */
    public void setFolderType(int folderType) {
        this.folderType = folderType;
    }

    public void setIsUnifiedInbox(boolean isUnifiedInbox) {
        this.isUnifiedInbox = isUnifiedInbox;
    }

}
