// Stand-in for the emojicon library's EmojiconsPopup (not served): a popup over the soft keyboard's area with an
// emoji grid and a backspace key; it watches the root view to tell when the keyboard opens and closes.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

/**
 * Offers one fixed grid of the thirty code points in EMOJI, with a backspace button above it,
 * whereas the library's popup pages through emoji categories with tabs and keeps a page of
 * recently used emoji.
 */
public class EmojiconsPopup extends PopupWindow implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    public interface OnSoftKeyboardOpenCloseListener {
        void onKeyboardOpen(int keyBoardHeight);

        void onKeyboardClose();
    }

    private static final int[] EMOJI = {
            0x1F600, 0x1F601, 0x1F602, 0x1F603, 0x1F604, 0x1F605, 0x1F609, 0x1F60A, 0x1F60D, 0x1F618,
            0x1F61B, 0x1F61C, 0x1F60E, 0x1F622, 0x1F62D, 0x1F620, 0x1F44D, 0x1F44E, 0x1F44F, 0x1F64F,
            0x2764, 0x1F389, 0x1F381, 0x2600, 0x1F319, 0x2B50, 0x1F37A, 0x2615, 0x1F355, 0x1F382};

    private final View rootView;
    private final OnEmojiconGridClickForwarder clickForwarder = new OnEmojiconGridClickForwarder();
    private OnEmojiconBackspaceClickedListener backspaceListener;
    private OnSoftKeyboardOpenCloseListener keyboardListener;
    private boolean keyboardOpen;
    private boolean pendingOpen;
    private int keyboardHeight;

    public EmojiconsPopup(View rootView, Context context) {
        super(context);
        this.rootView = rootView;
        final Emojicon[] emojicons = new Emojicon[EMOJI.length];
        for (int i = 0; i < EMOJI.length; i++) {
            emojicons[i] = Emojicon.fromCodePoint(EMOJI[i]);
        }
        final LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        final Button backspace = new Button(context);
        backspace.setText("\u232B");
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backspaceListener != null) {
                    backspaceListener.onEmojiconBackspaceClicked(v);
                }
            }
        });
        content.addView(backspace, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(new EmojiconGridView(context, emojicons, clickForwarder),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight((int) (250 * context.getResources().getDisplayMetrics().density));
    }

    public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
        clickForwarder.listener = listener;
    }

    public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
        this.backspaceListener = listener;
    }

    public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
        this.keyboardListener = listener;
    }

    /**
     * Follows the height of the soft keyboard, measured as the part of the root view it covers.
     */
    public void setSizeForSoftKeyboard() {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        final Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        final int screenHeight = rootView.getRootView().getHeight();
        final int covered = screenHeight - visible.bottom;
        if (covered > screenHeight / 5) {
            keyboardHeight = covered;
            setHeight(keyboardHeight);
            if (!keyboardOpen) {
                keyboardOpen = true;
                if (keyboardListener != null) {
                    keyboardListener.onKeyboardOpen(keyboardHeight);
                }
            }
            if (pendingOpen) {
                pendingOpen = false;
                showAtBottom();
            }
        } else if (keyboardOpen) {
            keyboardOpen = false;
            if (keyboardListener != null) {
                keyboardListener.onKeyboardClose();
            }
        }
    }

    public void showAtBottom() {
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Shows the popup now if the keyboard is open, else as soon as it opens.
     */
    public void showAtBottomPending() {
        if (keyboardOpen) {
            showAtBottom();
        } else {
            pendingOpen = true;
        }
    }

    @Override
    public void dismiss() {
        pendingOpen = false;
        super.dismiss();
    }

    private static class OnEmojiconGridClickForwarder implements EmojiconGridView.OnEmojiconClickedListener {
        EmojiconGridView.OnEmojiconClickedListener listener;

        @Override
        public void onEmojiconClicked(Emojicon emojicon) {
            if (listener != null) {
                listener.onEmojiconClicked(emojicon);
            }
        }
    }
}
