/*
 * Shows a room's title and subtitle, and swaps the title between a read-only TextView and an
 * EditText for owners. Each edit is copied into the TextView and reported to the registered title
 * listeners. Entering or leaving edit mode is reported to one edit-mode listener. The nested
 * Behavior moves the view as a sibling AppBarLayout scrolls, shrinks the title text, and animates
 * three buttons found in the parent. The child views are bound only in onFinishInflate, so the
 * view must be inflated from XML before its setters are used.
 */
package com.meltarix.portal.mobilemessenger.library.ui.view;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltarix.portal.mobilemessenger.library.R;
import com.meltarix.portal.mobilemessenger.library.utils.SimpleAnimatorListener;
import com.meltarix.portal.mobilemessenger.library.utils.Utils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The layout attaches Behavior with a layout_behavior attribute: CoordinatorLayout builds a
 * DefaultBehavior only through a no-argument constructor, which Behavior does not have.
 */
@CoordinatorLayout.DefaultBehavior(RoomSettingsToolbarView.Behavior.class)
public class RoomSettingsToolbarView extends LinearLayout {

    /**
     * Called after every change to the edit field's text, including changes made through setTitle,
     * with the full current text.
     */
    public interface OnRoomTitleChangedListener {
        void onRoomTitleChanged(RoomSettingsToolbarView roomSettingsToolbarView, String title);
    }

    /**
     * Receives true when the edit field becomes the visible title and false when it is left.
     */
    public interface OnTitleEditModeChangedListener {
        void onTitleEditModeChanged(boolean enabled);
    }

    private TextView title;
    private EditText editTitle;
    private TextView subtitle;

    private InputMethodManager inputMethodManager;

    private OnTitleEditModeChangedListener onTitleEditModeChangedListener;
    /**
     * LinkedHashSet notifies listeners in the order they were added, and adding the same listener
     * twice registers it once.
     */
    private Set<OnRoomTitleChangedListener> onRoomTitleChangedListeners;
    /**
     * Stays false until setIsOwnerMode is called, and while false, toggleTitleEditMode does
     * nothing.
     */
    private boolean ownerMode;

    public RoomSettingsToolbarView(Context context) {
        super(context);
        init();
    }

    public RoomSettingsToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoomSettingsToolbarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RoomSettingsToolbarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        onRoomTitleChangedListeners = new LinkedHashSet<>();
    }

    /**
     * title, editTitle and subtitle are assigned only here. A view constructed in code and never
     * inflated keeps them null.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initTitle();
        initEditTitle();
        subtitle = (TextView) findViewById(R.id.action_bar_subtitle);
    }

    private void initTitle() {
        title = (TextView) findViewById(R.id.action_bar_title);
        // Every tap is routed to toggleTitleEditMode, which ignores it unless ownerMode is set.
        title.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTitleEditMode();
            }
        });
    }

    private void initEditTitle() {
        editTitle = (EditText) findViewById(R.id.action_bar_title_edit);
        editTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Set the same text on the other title
                title.setText(s);

                // The hint shows only while the field is empty and is cleared as soon as text
                // exists.
                if (TextUtils.isEmpty(s)) {
                    editTitle.setHint(R.string.enter_room_name);
                } else {
                    editTitle.setHint("");
                }

                for (OnRoomTitleChangedListener listener : onRoomTitleChangedListeners) {
                    listener.onRoomTitleChanged(RoomSettingsToolbarView.this, s.toString());
                }
            }
        });
        editTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles the release of a hardware Enter key or the IME Done action. Anything
                // else, including the Enter key press itself, returns false so default handling
                // continues.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        && (event.getAction() == KeyEvent.ACTION_UP))
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    // Hide keyboard
                    inputMethodManager.hideSoftInputFromWindow(title.getWindowToken(), 0);

                    // If the field is empty, the toggle is skipped and the edit field stays
                    // visible, so the listener is told true.
                    toggleTitleViewsVisibility();

                    if (onTitleEditModeChangedListener != null) {
                        onTitleEditModeChangedListener.onTitleEditModeChanged(editTitle.getVisibility() == VISIBLE);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Reserves a right margin equal to the theme's action bar height. If the attribute does not
     * resolve, the margin is left unchanged. The cast requires the view's layout params to be
     * Toolbar.LayoutParams.
     */
    public void setCenteredInToolbar() {
        TypedValue tv = new TypedValue();
        if (getContext().getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            int actionBarSizeInPx = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            ((Toolbar.LayoutParams)getLayoutParams()).rightMargin = actionBarSizeInPx;
        }
    }

    /*
     * Manages the visibility of the title TextView and the edit title EditText.
     */
    public void toggleTitleViewsVisibility() {
        // Skips the swap only when the title is hidden and empty. Because the title mirrors the
        // edit field, an empty name keeps edit mode open. Each view flips separately, so they stay
        // opposite only if they start opposite.
        if (title.getVisibility() != GONE || !TextUtils.isEmpty(title.getText())) {
            title.setVisibility(title.getVisibility() == VISIBLE ? GONE : VISIBLE);
            editTitle.setVisibility(editTitle.getVisibility() == VISIBLE ? GONE : VISIBLE);
        }
    }

    /*
     * Enable edit mode for the title if it's not already and disable it otherwise.
     */
    public void toggleTitleEditMode() {
        // For non-owners, nothing changes and no listener is called.
        if (ownerMode) {
            toggleTitleViewsVisibility();
            // enabled follows the edit field's visibility after the toggle. If the toggle was
            // skipped while editing an empty name, it stays true and the keyboard is shown again.
            boolean enabled = false;
            if (editTitle.getVisibility() == VISIBLE) {
                enabled = true;
                // Focus the EditText
                editTitle.requestFocus();
                // Select all the text
                editTitle.setSelection(0, editTitle.length());
                // Show keyboard
                inputMethodManager.showSoftInput(editTitle, InputMethodManager.SHOW_FORCED);
            } else {
                inputMethodManager.hideSoftInputFromWindow(title.getWindowToken(), 0);
            }
            if (onTitleEditModeChangedListener != null) {
                onTitleEditModeChangedListener.onTitleEditModeChanged(enabled);
            }
        }
    }

    /**
     * When composed is false, setting the edit field's text triggers its watcher, which sets the
     * title again and notifies the title listeners. When composed is true, only the displayed
     * title changes, and the edit field keeps its old text and shows the hint.
     */
    public void setTitle(CharSequence titleText, boolean composed) {
        title.setText(titleText);
        if (!composed) {
            editTitle.setText(titleText);
        } else {
            editTitle.setHint(R.string.enter_room_name);
        }
    }

    /**
     * Returns the edit field's text, which can differ from the displayed title after setTitle with
     * composed set to true.
     */
    public String getTitle() {
        return editTitle.getText().toString();
    }

    public void setSubtitle(CharSequence subtitleText) {
        subtitle.setText(subtitleText);
    }

    /**
     * Owner mode also makes the Behavior use the larger bottom margin and animate the buttons.
     */
    public void setIsOwnerMode(boolean isOwnerMode) {
        ownerMode = isOwnerMode;
        // Only the title of the room owners is clickable
        title.setClickable(ownerMode);
    }

    public void addOnRoomTitleChangedListener(OnRoomTitleChangedListener onRoomTitleChangedListener) {
        onRoomTitleChangedListeners.add(onRoomTitleChangedListener);
    }

    public void removeOnRoomTitleChangedListener(OnRoomTitleChangedListener onRoomTitleChangedListener) {
        onRoomTitleChangedListeners.remove(onRoomTitleChangedListener);
    }

    public void setOnTitleEditModeChangedListener(OnTitleEditModeChangedListener onTitleEditModeChangedListener) {
        this.onTitleEditModeChangedListener = onTitleEditModeChangedListener;
    }

    /**
     * Follows any sibling AppBarLayout and recomputes this view's position, text size and button
     * state each time the app bar moves.
     */
    public static class Behavior extends CoordinatorLayout.Behavior<RoomSettingsToolbarView> {

        /**
         * Buttons hide once the app bar is more than 15% collapsed but reappear only at exactly
         * 0%, so small scrolls near the top don't make them flicker.
         */
        private static final float BUTTONS_HIDING_THRESHOLD = 0.15f;

        private float initialTitleTextSize;
        private float finalTitleTextSize;
        private int toolbarHeight;
        private int startMarginBottom;

        /**
         * Remembers the visibility set below Lollipop so setVisibility runs only when the fully
         * collapsed state changes.
         */
        private boolean hidden;

        private View editTitleButton;
        private View menuOverflowButton;
        private View addMembersButton;

        private boolean buttonsHidden;

        private final Context context;
        private int animationDuration;

        public Behavior(Context context, AttributeSet attrs) {
            super(context, attrs);
            this.context = context;
            // Resolved once, and it is 0 if the theme has no actionBarSize.
            toolbarHeight = getToolbarHeight();
            animationDuration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
        }

        private int getToolbarHeight() {
            int toolbarHeight = 0;
            TypedValue tv = new TypedValue();
            if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                toolbarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
            }
            return toolbarHeight;
        }

        @Override
        public boolean layoutDependsOn(CoordinatorLayout parent, RoomSettingsToolbarView child, View dependency) {
            return dependency instanceof AppBarLayout;
        }

        @Override
        public boolean onDependentViewChanged(CoordinatorLayout parent, RoomSettingsToolbarView child, View dependency) {

            init(parent, child);

            // The collapsed fraction runs from 0 when expanded to 1 when collapsed. For example, a
            // scroll range of 300 with y at -150 gives 0.5.
            int maximumAppBarHeight = ((AppBarLayout) dependency).getTotalScrollRange();
            float currentPercentageScrolled = Math.abs(dependency.getY()) / maximumAppBarHeight;

            int childHeight = child.getHeight();
            // The view starts at the app bar's bottom edge and rises by half the gap between
            // toolbar and view height as the bar collapses. For example, a bar of height 400 at y
            // -300 and range 300, with a 40 px view and 56 px toolbar, gives 100 - 40 - 8 = 52,
            // which centers the view in the last 56 px.
            float childPos = (dependency.getHeight() + dependency.getY())
                    - childHeight
                    - (toolbarHeight - childHeight) * currentPercentageScrolled / 2;

            // The bottom margin fades from its full value when expanded to nothing when collapsed.
            childPos -= (startMarginBottom * (1.0f - currentPercentageScrolled));
            child.setY(childPos);

            // The same interpolated size is applied to both title views so the swap does not jump
            // in size.
            calculateTitleTextSize(child.title, child.editTitle, currentPercentageScrolled);

            // The flag flips even for non-owners, and only owners get the animation.
            if (currentPercentageScrolled > BUTTONS_HIDING_THRESHOLD && !buttonsHidden) {
                if (child.ownerMode) {
                    hideButtons(editTitleButton, menuOverflowButton, addMembersButton);
                }
                buttonsHidden = true;
            } else if (Utils.equals(currentPercentageScrolled, 0.0f) && buttonsHidden) {
                if (child.ownerMode) {
                    revealButtons(editTitleButton, menuOverflowButton, addMembersButton);
                }
                buttonsHidden = false;
            }

            // Before Lollipop, hide the view while the app bar is fully collapsed
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Below 1.0 the view is shown again, and at exactly 1.0 it is gone.
                if (hidden && Float.compare(currentPercentageScrolled, 1.0f) < 0) {
                    child.setVisibility(View.VISIBLE);
                    hidden = false;
                } else if (!hidden && Float.compare(currentPercentageScrolled, 1.0f) == 0){
                    child.setVisibility(View.GONE);
                    hidden = true;
                }
            }

            return true;
        }

        private void init(CoordinatorLayout parent, RoomSettingsToolbarView child) {
            // A zero margin marks the first call, when the buttons and text sizes are looked up. A
            // zero margin resource would repeat these lookups on every call.
            if (startMarginBottom == 0) {
                editTitleButton = parent.findViewById(R.id.action_bar_title_edit_btn);
                menuOverflowButton = parent.findViewById(R.id.action_bar_overflow_menu_btn);
                addMembersButton = parent.findViewById(R.id.room_add_members);

                initialTitleTextSize = context.getResources()
                        .getDimensionPixelSize(R.dimen.room_settings_initial_title_text_size);
                finalTitleTextSize = context.getResources()
                        .getDimensionPixelSize(R.dimen.room_settings_final_title_text_size);
            }

            // The margin is recomputed on every call so a later change to owner mode takes effect.
            int marginBottom = child.ownerMode
                    ? R.dimen.room_settings_toolbar_margin_bottom_large
                    : R.dimen.room_settings_toolbar_margin_bottom_small;
            startMarginBottom = context.getResources().getDimensionPixelOffset(marginBottom);
        }

        private void calculateTitleTextSize(final TextView title, final EditText editTitle,
                                            final float percentageToExpanded) {
            // Interpolates from the initial size when expanded to the final size when collapsed.
            // For example, 30 and 20 px at 0.5 give 20 + 5 = 25.
            float delta = (initialTitleTextSize - finalTitleTextSize) * (1 - percentageToExpanded);
            float textSize = finalTitleTextSize + delta;
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            editTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        private void hideButtons(View ... buttons) {
            for (final View button : buttons) {
                // The button shrinks to zero with acceleration and becomes GONE at the end.
                // setListener replaces the animator's previous listener, so a reveal started
                // mid-hide replaces this end action.
                button.animate().scaleX(0).scaleY(0)
                        .setDuration(animationDuration)
                        .setInterpolator(new AccelerateInterpolator())
                        .setListener(new SimpleAnimatorListener(){
                            @Override
                            public void onAnimationEnd(Animator animator) {
                                button.setVisibility(GONE);
                            }
                        });
            }
        }

        private void revealButtons(View ... buttons) {
            for (final View button : buttons) {
                // The button becomes VISIBLE when the animation starts, so it can be seen while it
                // scales back to full size with an overshoot.
                button.animate().scaleX(1f).scaleY(1f)
                        .setDuration(animationDuration)
                        .setInterpolator(new OvershootInterpolator())
                        .setListener(new SimpleAnimatorListener(){
                            @Override
                            public void onAnimationStart(Animator animation) {
                                button.setVisibility(VISIBLE);
                            }
                        });
            }
        }
    }
}
