/*
 * Shows attachment rows from a cursor as a selectable list in which at most one row at a time is
 * highlighted and expanded with its action options. bindView builds an AttachmentToView from the
 * current cursor row, fills in the title, size and preview, and wires the click listeners. The
 * shared field currentlySelectedAttachmentId decides which row is expanded. A first tap on a row's
 * preview or info area only moves the selection and redraws the list through notifyDataSetChanged,
 * and a second tap on the selected row opens it. The open and save actions check connectivity, set
 * an action code on the attachment and hand it to UserActionPerformer, which also resolves preview
 * URIs.
 */
package com.meltarix.portal.ui.attachment;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melletix.k9.R;
import com.melletix.k9.mail.MessagingException;
import com.squareup.picasso.Picasso;
import com.meltarix.portal.adapter.UserActionPerformer;
import com.meltarix.portal.android.lib.brand.Brand;
import com.meltarix.portal.android.lib.file.FileUtils;
import com.meltarix.portal.android.lib.util.NetworkUtils;
import com.meltarix.portal.android.lib.util.UI;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.tracking.Tracker;
import com.meltarix.portal.tracking.TrackerSection;

import javax.inject.Inject;

import timber.log.Timber;

public class AttachmentListAdapter extends CursorAdapter {

    /**
     * Compared in bindView against each row's content type to decide whether the save-and-install
     * row is shown; equals is called on the constant, so a null content type just hides that row.
     */
    public static final String MIME_TYPE_APPLICATION_ANDROID_PACKAGE_ARCHIVE = "application/vnd.android.package-archive";
    private final LayoutInflater inflater;

    /**
     * Copied into every AttachmentToView built in bindView, while accountUid is the key used to
     * resolve preview URIs.
     */
    private final long accountId;
    public final String accountUid;
    public final int accountBrand;
    /**
     * When true, the brand-dependent save row is hidden on every row, whatever the brand.
     */
    private final boolean isEncrypted;

    /**
     * Filled when the constructor calls inject, so it is set before any row can be bound or
     * opened; it records attachment opens.
     */
    @Inject
    Tracker trackerHelper;

    /**
     * Does the actual loading, saving and URI lookup; it is protected and non-final, so a subclass
     * may assign another instance.
     */
    protected UserActionPerformer userActionPerformer;

    /**
     * Long.MIN_VALUE means no row is selected yet, and bindView then selects the first row it
     * binds. It is no attachment id: REST and decrypted attachments count down from -1.
     */
    private long currentlySelectedAttachmentId = Long.MIN_VALUE;


    /**
     * Starts with no cursor and flags 0, so rows appear only after the caller swaps or changes in
     * a cursor, and the adapter does not requery on its own.
     */
    public AttachmentListAdapter(Context context, long accountId, String accountUid, int accountBrand, boolean isEncrypted) {
        super(context, null, 0);
        ComponentProvider.getApplicationComponent().inject(this);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.accountBrand = accountBrand;
        this.accountId = accountId;
        this.accountUid = accountUid;
        this.isEncrypted = isEncrypted;
        userActionPerformer = new UserActionPerformer();
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        return inflater.inflate(R.layout.attachment_view_item, null);
    }

    @Override
    public void bindView(View view, final Context context, final Cursor cursor) {

        // Row views are recycled, so the holder lookups and custom fonts are done only once per
        // inflated view, and later binds reuse the cached holder from the tag.
        final AttachmentViewHolder viewHolder;
        if (view.getTag() != null) {
            viewHolder = (AttachmentViewHolder) view.getTag();
        } else {
            viewHolder = createViewHolder(view);
            setCustomFontsToTextViews(viewHolder.titleView, viewHolder.descriptionView, context);
            view.setTag(viewHolder);
        }

        // A fresh object on every bind, so the listeners below capture this row's data and not
        // whatever row the cursor points to when they fire.
        final AttachmentToView attachmentToView = new AttachmentToView();
        attachmentToView.cursorInit(cursor);
        attachmentToView.accountId = this.accountId;


        // The first row bound after construction becomes the selected one.
        if (getCurrentlySelectedAttachmentId() == Long.MIN_VALUE) {
            setCurrentlySelectedAttachmentId(attachmentToView.attachmentId);
        }

        viewHolder.titleView.setText(attachmentToView.name);

        // A size of 0 is shown as an unknown size instead of a formatted zero.
        if (attachmentToView.size == 0) {
            viewHolder.descriptionView.setText(R.string.unknown_size);
        } else {
            viewHolder.descriptionView.setText(FileUtils.formatSize(attachmentToView.size));
        }

        setupPreview(context, viewHolder, attachmentToView);

        // Both branches are needed because views are recycled: without the GONE branch, an install
        // row shown for one package could stay visible on the next attachment bound into that
        // view.
        boolean saveAndInstall = MIME_TYPE_APPLICATION_ANDROID_PACKAGE_ARCHIVE.equals(attachmentToView.contentType);
        viewHolder.laySaveLocallyAndInstall.setVisibility(saveAndInstall ? View.VISIBLE : View.GONE);
        viewHolder.separatorSaveAndInstallLocally.setVisibility(saveAndInstall ? View.VISIBLE : View.GONE);


        decorateAsPerBrand(context, viewHolder);

        // The thumbnail and the info area share the select-then-open behaviour of
        // AttachmentOnClick.
        viewHolder.previewView.setOnClickListener(new AttachmentOnClick(context, attachmentToView));
        viewHolder.layAttachmentInfos.setOnClickListener(new AttachmentOnClick(context, attachmentToView));


        // Only the selected row shows its options panel and highlight, and the option listeners
        // are attached only here; other rows may keep listeners from earlier binds, but their
        // panel is hidden.
        if (getCurrentlySelectedAttachmentId() == attachmentToView.attachmentId) {
            viewHolder.layOptions.setVisibility(View.VISIBLE);
            viewHolder.layAttachmentInfos.setBackgroundColor(context.getResources().getColor(R.color.attachment_highlighting_current));

            viewHolder.layOpen.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    openAttachment(context, attachmentToView);
                }
            });

            viewHolder.laySaveLocally.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    saveAttachment(context, attachmentToView);
                }
            });

            viewHolder.laySaveLocallyAndInstall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSaveAndInstallAttachment(context, attachmentToView);
                }
            });

            viewHolder.laySaveInSmartDrive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tap does nothing for any brand outside the four constants tested here.
                    boolean isWEBDEAccountBrand = accountBrand == Brand.WEB_DE;
                    boolean isGMXNetAccountBrand = accountBrand == Brand.GMX_NET;
                    boolean isGMXComAccountBrand = accountBrand == Brand.GMX_COM;
                    boolean isGMXAccountBrand = isGMXNetAccountBrand || isGMXComAccountBrand;
                    boolean isMailCom = accountBrand == Brand.MAIL_COM;

                    if (isWEBDEAccountBrand || isGMXAccountBrand || isMailCom) {
                        saveOnSmartDriveViaTUS(context, attachmentToView);
                    }
                }
            });
        } else {
            // Background and visibility must be reset here because a recycled view may have been
            // the selected row the last time it was bound.
            viewHolder.layOptions.setVisibility(View.GONE);
            viewHolder.layAttachmentInfos.setBackgroundColor(context.getResources().getColor(android.R.color.white));
        }
    }

    /**
     * Picks the label of the save button from the account brand; any other brand keeps the text
     * from the layout.
     */
    private void decorateAsPerBrand(Context context, AttachmentViewHolder viewHolder) {
        boolean isGMXNetAccountBrand = accountBrand == Brand.GMX_NET;
        boolean isGMXComAccountBrand = accountBrand == Brand.GMX_COM;
        boolean isWEBDEAccountBrand = accountBrand == Brand.WEB_DE;
        boolean isMailCom = accountBrand == Brand.MAIL_COM;
        boolean isGMXAccountBrand = isGMXNetAccountBrand || isGMXComAccountBrand;

        if (isGMXNetAccountBrand) {
            viewHolder.btnSaveInSmartDrive.setText(context.getString(R.string.attachment_dialog_save_smartdrive_GMX));
        } else if (isWEBDEAccountBrand) {
            viewHolder.btnSaveInSmartDrive.setText(context.getString(R.string.attachment_dialog_save_smartdrive_WEBDE));
        } else if (isMailCom || isGMXComAccountBrand) {
            viewHolder.btnSaveInSmartDrive.setText(context.getString(R.string.attachment_dialog_save_smartdrive_MAILCOM));
        }

        // The row and its separator are set to GONE but never back to VISIBLE; this holds because
        // accountBrand and isEncrypted are fixed per adapter, so every row gets the same outcome.
        if ((!isGMXAccountBrand && !isWEBDEAccountBrand) || isEncrypted) {
            viewHolder.laySaveInSmartDrive.setVisibility(View.GONE);
            viewHolder.separatorSaveInSmartDrive.setVisibility(View.GONE);
        }
    }

    /**
     * Cancels any Picasso load still aimed at this recycled ImageView before setting the
     * placeholder, so a late image from a previous row cannot land on this one.
     */
    private void setupPreview(Context context, AttachmentViewHolder viewHolder, AttachmentToView attachmentToView) {
        Picasso.with(context).cancelRequest(viewHolder.previewView);
        viewHolder.previewView.setImageResource(R.drawable.ic_attachment_placeholder_gmx);
        // Only status 2 tries a preview, and only for a content type starting with image and a
        // non-null URI; otherwise the placeholder stays. Status 3 shows the progress view, and
        // every other status hides it.
        if (attachmentToView.status == 2) {

            try {
                if (attachmentToView.contentType != null && attachmentToView.contentType.startsWith("image")) {
                    Uri uri = retrieveAttachmentUri(context, accountUid, attachmentToView.attachmentId);
                    if (uri != null) {
                        // Scaled to fit inside a square of the preview dimension; a failed load
                        // falls back to the same placeholder.
                        Picasso.with(context).load(uri)
                                .resizeDimen(R.dimen.attachment_preview_image_size, R.dimen.attachment_preview_image_size)
                                .centerInside()
                                .error(R.drawable.ic_attachment_placeholder_gmx)
                                .into(viewHolder.previewView);
                    }
                }
            } catch (MessagingException e) {
                // A failed URI lookup is only logged and leaves the placeholder; the progress view
                // is still hidden below.
                Timber.e(e,"Failed load icon");
            }
            viewHolder.progressView.setVisibility(View.GONE);
        } else if (attachmentToView.status == 3) {
            viewHolder.progressView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up each child view once per inflated row; if an id were absent from the layout,
     * findViewById would return null and the later bindView call on that field would throw.
     */
    private AttachmentViewHolder createViewHolder(final View view) {
        final AttachmentViewHolder viewHolder = new AttachmentViewHolder();

        viewHolder.previewView = (ImageView) view.findViewById(R.id.preview);
        viewHolder.titleView = (TextView) view.findViewById(R.id.attachment_item_title);

        viewHolder.descriptionView = (TextView) view.findViewById(R.id.description);

        viewHolder.layAttachmentInfos = (RelativeLayout) view.findViewById(R.id.layAttachmentInfos);
        viewHolder.layOpen = (LinearLayout) view.findViewById(R.id.layOpen);
        viewHolder.layOptions = (LinearLayout) view.findViewById(R.id.layOptions);
        viewHolder.laySaveLocally = (LinearLayout) view.findViewById(R.id.laySaveLocally);
        viewHolder.laySaveLocallyAndInstall = (LinearLayout) view.findViewById(R.id.laySaveAndInstallLocally);
        viewHolder.laySaveInSmartDrive = (LinearLayout) view.findViewById(R.id.laySaveInSmartDrive);

        viewHolder.btnSaveInSmartDrive = (TextView) view.findViewById(R.id.btnSaveInSmartDrive);

        viewHolder.separatorSaveAndInstallLocally = view.findViewById(R.id.separatorSaveAndInstallLocally);
        viewHolder.separatorSaveInSmartDrive = view.findViewById(R.id.separatorSaveInSmartDrive);

        viewHolder.progressView = view.findViewById(R.id.progress);

        return viewHolder;
    }

    /**
     * Called once per new holder rather than on every bind; it is protected, so subclasses can
     * change the fonts.
     */
    protected void setCustomFontsToTextViews(final TextView titleView, final TextView descriptionView,
                                             final Context context) {
        UI.setCustomFont(context, titleView, true);
        UI.setCustomFont(context, descriptionView, false);
    }


    /**
     * Declared to throw MessagingException, which setupPreview catches around its call.
     */
    public Uri retrieveAttachmentUri(Context context, String accountUuid, long attachmentId) throws MessagingException {
        return userActionPerformer.getAttachmentUri(context, accountUuid, attachmentId);
    }


    public long getCurrentlySelectedAttachmentId() {
        return currentlySelectedAttachmentId;
    }

    /**
     * Changing the selection does not redraw the list by itself, so callers must follow it with
     * notifyDataSetChanged, as AttachmentOnClick does.
     */
    public void setCurrentlySelectedAttachmentId(long currentlySelectedAttachmentId) {
        this.currentlySelectedAttachmentId = currentlySelectedAttachmentId;
    }

    /**
     * A connection is required only when status is not 2, so a status-2 attachment opens offline;
     * action code 1 is set before the hand-off, and the open is tracked.
     */
    protected void openAttachment(final Context context, final AttachmentToView attachment) {
        if ((attachment.status != 2) && !hasActiveNetworkConnection(context)) {
            showToast(R.string.toast_no_connection, context);
        } else {
            attachment.action = 1;
            userActionPerformer.loadAttachment(attachment);
            trackerHelper.callTracker(TrackerSection.ATTACHMENT_OPENED);
        }
    }

    /**
     * Unlike opening, saving always requires a connection, even for status 2, and it uses action
     * code 3.
     */
    private void saveAttachment(final Context context, final AttachmentToView attachment) {
        if (hasActiveNetworkConnection(context)) {
            attachment.action = 3;
            userActionPerformer.loadAttachment(attachment);
        } else {
            showToast(R.string.toast_no_connection, context);
        }
    }

    /**
     * Follows the same connectivity rule as saving, with action code 2; it is public, so it can
     * also be triggered from outside the adapter.
     */
    public void onSaveAndInstallAttachment(final Context context, final AttachmentToView attachment) {
        if (hasActiveNetworkConnection(context)) {
            attachment.action = 2;
            userActionPerformer.loadAttachment(attachment);
        } else {
            showToast(R.string.toast_no_connection, context);
        }
    }

    /**
     * Passes the context and the attachment to the performer without setting an action code.
     */
    public void saveOnSmartDriveViaTUS(final Context context, final AttachmentToView attachmentToView) {
        if (hasActiveNetworkConnection(context)) {
            userActionPerformer.saveOnSmartDriveViaTUS(context, attachmentToView);
        } else {
            showToast(R.string.toast_no_connection, context);
        }
    }


    /**
     * Protected, like the connectivity check below, so subclasses can override how messages are
     * shown and how the network is checked.
     */
    protected void showToast(final int textResources, final Context context) {
        Toast.makeText(context, context.getText(textResources), Toast.LENGTH_LONG).show();
    }

    protected boolean hasActiveNetworkConnection(final Context context) {
        return NetworkUtils.hasActiveNetworkConnection(context);

    }

    /**
     * Holds the row's own AttachmentToView, so a click acts on the row that was bound and not on
     * the cursor position at click time.
     */
    class AttachmentOnClick implements View.OnClickListener {
        private final AttachmentToView attachment;
        final Context context;

        public AttachmentOnClick(Context context, AttachmentToView attachment) {
            this.attachment = attachment;
            this.context = context;
        }

        @Override
        public void onClick(View v) {
            // A second tap on the selected row opens it, and a tap on any other row only selects
            // it and rebinds the visible rows, which moves the highlight and the options panel.
            if (getCurrentlySelectedAttachmentId() == attachment.attachmentId) {
                openAttachment(context, attachment);
            } else {
                setCurrentlySelectedAttachmentId(attachment.attachmentId);
                notifyDataSetChanged();
            }
        }
    }
}
