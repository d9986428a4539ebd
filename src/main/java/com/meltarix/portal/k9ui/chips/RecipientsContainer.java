/*
 * A scrolling box that holds recipient chips in a flow layout and grows up to a fixed number of
 * rows. Its chip children are the only record of recipients, so every query walks them. Adding or
 * deleting a chip notifies the registered listeners. A tap selects a chip, and a tap on the
 * already selected one deletes it. The recipient list is saved as a parcelable array and rebuilt
 * through addChip on restore, while the child views' own state is not saved.
 */
package com.meltarix.portal.k9ui.chips;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.ScrollView;

import com.meltarix.portal.mobilemessenger.library.R;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apmem.tools.layouts.FlowLayout;

public class RecipientsContainer extends ScrollView {

    /**
     * Bundle keys: one for the recipient array and one for the wrapped ScrollView state.
     */
    private static final String STATE_RECIPIENTS = "recipients";
    private static final String STATE_SUPER = "superState";

    private View recipientsLayout;
    private FlowLayout recipientsContainer;
    private Set<OnRecipientsChangedListener> onRecipientsChangedListeners;
    /**
     * Height cap in pixels, set once in init and applied on every measure.
     */
    private int maxHeight;

    public RecipientsContainer(Context context) {
        super(context);
        init();
    }

    public RecipientsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecipientsContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_recipients_container, this);

        recipientsLayout = findViewById(R.id.recipients_layout);
        recipientsContainer = findViewById(R.id.recipients_container);

        int spacing = getResources().getDimensionPixelSize(R.dimen.chips_spacing);
        int chipHeight = getResources().getDimensionPixelSize(R.dimen.chip_height);

        // Pads a chip by spacing above and below. E.g. chip 32 and spacing 4 give 40; with 3 lines
        // the cap is 40*3 + 4*4 = 136.
        chipHeight += spacing * 2;

        int linesCount = getResources().getInteger(R.integer.chip_lines_count);
        // At least one padded row tall, so the box keeps its height when it holds no chips.
        recipientsLayout.setMinimumHeight(chipHeight);
        maxHeight = (chipHeight * linesCount) + (spacing * (linesCount + 1));

        // LinkedHashSet notifies listeners in the order they were registered and ignores a
        // listener that is added twice.
        onRecipientsChangedListeners = new LinkedHashSet<>();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's height spec and measures with AT_MOST the cap, so the box grows
        // with its content up to maxHeight and scrolls beyond it.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Nothing checks for duplicates, so an equal recipient can be added as a second chip.
     */
    public void addChip(final RecipientChipView.Recipient recipient) {
        final RecipientChipView view;

        view = new RecipientChipView(getContext(), recipient);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onChipClicked(view);
            }
        });

        recipientsContainer.addView(view);

        // Requests a scroll to the bottom, where the newly appended chip sits.
        fullScroll(View.FOCUS_DOWN);

        for (OnRecipientsChangedListener changedListener : onRecipientsChangedListeners) {
            changedListener.onRecipientAdded(recipient);
        }
    }

    public void deleteChip(RecipientChipView.Recipient recipient) {
        RecipientChipView view;

        // Removes every chip equal to the recipient, not just the first, and sends one
        // onRecipientDeleted per removed chip. The i-- keeps the index on the child that shifted
        // down: with equal chips at 0 and 1, removing 0 sets i to -1, and the next loop step
        // checks index 0 again.
        for (int i = 0; i < recipientsContainer.getChildCount(); i++) {
            // The cast assumes every child of the flow layout is a RecipientChipView, as addChip
            // adds them.
            view = (RecipientChipView) recipientsContainer.getChildAt(i);
            if (recipient.equals(view.getRecipient())) {
                recipientsContainer.removeView(view);
                i--;
                for (OnRecipientsChangedListener changedListener : onRecipientsChangedListeners) {
                    changedListener.onRecipientDeleted(recipient);
                }
            }
        }
    }

    public List<RecipientChipView.Recipient> getRecipients() {
        return getRecipients(true, true);
    }

    public List<RecipientChipView.Recipient> getRegisteredRecipients() {
        return getRecipients(false, true);
    }

    public List<RecipientChipView.Recipient> getUnregisteredRecipients() {
        return getRecipients(false, false);
    }

    /**
     * With returnAll, every chip is returned. Otherwise returnRegisteredOnly picks chips whose jid
     * is non-null, and false picks those with a null jid. The result is in child order.
     */
    private List<RecipientChipView.Recipient> getRecipients(boolean returnAll, boolean returnRegisteredOnly) {
        List<RecipientChipView.Recipient> recipients = new ArrayList<>();

        RecipientChipView view;

        for (int i = 0; i < recipientsContainer.getChildCount(); i++) {
            view = (RecipientChipView) recipientsContainer.getChildAt(i);
            if (returnAll) {
                recipients.add(view.getRecipient());
            } else {
                if (returnRegisteredOnly && view.getRecipient().jid != null) {
                    recipients.add(view.getRecipient());
                } else if (!returnRegisteredOnly && view.getRecipient().jid == null) {
                    recipients.add(view.getRecipient());
                }
            }
        }

        return recipients;
    }

    private void onChipClicked(RecipientChipView chip) {
        // With nothing selected, the tap selects the chip. If the tapped recipient equals the
        // selected one, it is deleted, and because deleteChip removes all equal chips, every copy
        // goes. If another chip is selected, the selection moves to the tapped chip.
        RecipientChipView selectedChip = getSelectedChip();

        if (selectedChip != null) {
            if (chip.getRecipient().equals(selectedChip.getRecipient())) {
                deleteChip(chip.getRecipient());
            } else {
                selectedChip.setSelected(false);
                chip.setSelected(true);
            }
        } else {
            chip.setSelected(true);
        }

        recipientsContainer.invalidate();
    }

    /**
     * Returns the first selected chip in child order, or null when none is selected.
     */
    private RecipientChipView getSelectedChip() {
        for (int i = 0; i < recipientsContainer.getChildCount(); i++) {
            RecipientChipView chipView = (RecipientChipView) recipientsContainer.getChildAt(i);
            if (chipView.isSelected()) {
                return chipView;
            }
        }
        return null;
    }

    public void addOnRecipientsChangedListener(OnRecipientsChangedListener onRecipientsChangedListener) {
        onRecipientsChangedListeners.add(onRecipientsChangedListener);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Attaches the listener to the inner layout instead of this scroll view.
        recipientsLayout.setOnClickListener(l);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state;
        RecipientChipView.Recipient[] recipients;

        state = new Bundle();

        // The ScrollView state is wrapped inside the Bundle so it can be unwrapped and passed back
        // up on restore.
        state.putParcelable(STATE_SUPER, super.onSaveInstanceState());
        recipients = new RecipientChipView.Recipient[recipientsContainer.getChildCount()];
        for (int i = 0; i < recipients.length; i++) {
            // Each recipient is parceled with its selected flag, so the selection comes back after
            // restore.
            recipients[i] = ((RecipientChipView) recipientsContainer.getChildAt(i)).getRecipient();
        }
        state.putParcelableArray(STATE_RECIPIENTS, recipients);

        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Parcelable[] recipients;

        // Anything that is not a Bundle goes straight to super unchanged.
        if (state instanceof Bundle) {
            recipients = ((Bundle) state).getParcelableArray(STATE_RECIPIENTS);
            if (recipients != null) {
                for (Parcelable recipient : recipients) {
                    // Rebuilt through addChip, so listeners registered by now get onRecipientAdded
                    // for each one, and the chips are appended after any chips already present.
                    addChip((RecipientChipView.Recipient) recipient);
                }
            }
            // Unwraps the ScrollView's own state before passing it up.
            state = ((Bundle) state).getParcelable(STATE_SUPER);
        }

        super.onRestoreInstanceState(state);
    }

    // Chips are rebuilt from the saved recipients, so children keep no state of their own.
    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        // Matches the save side: the children's restore is skipped because nothing was stored for
        // them.
        dispatchThawSelfOnly(container);
    }

    /**
     * onRecipientAdded fires once per addChip call, and onRecipientDeleted fires once for each
     * chip that deleteChip removes.
     */
    public interface OnRecipientsChangedListener {
        void onRecipientAdded(RecipientChipView.Recipient recipient);
        void onRecipientDeleted(RecipientChipView.Recipient recipient);
    }
}
