package com.meltarix.portal.mobilemessenger.library.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.ctrlplusz.anytextview.AnyButton;
import com.meltarix.portal.mobilemessenger.library.R;

/**
 * A button that toggles between a progressbar and a button.
 * Clients must call {@link #setProgressVisible(boolean)} to show/hide the progressbar.
 */
public class ProgressButton extends FrameLayout {

    private AnyButton button;
    private ProgressBar progress;
    private CharSequence buttonText;

    public ProgressButton(Context context) {
        super(context);
        init(null, 0, 0);
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0, 0);
    }

    public ProgressButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ProgressButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs, defStyleAttr, defStyleRes);
    }

    private void init(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // The layout is inflated into this frame and the child views are bound here, so a view
        // created in code is usable. onFinishInflate binds them again when inflated from XML.
        inflate(getContext(), R.layout.view_progress_button, this);
        button = (AnyButton) findViewById(R.id.progress_button);
        progress = (ProgressBar) findViewById(android.R.id.progress);

        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.ProgressButton, defStyleAttr, defStyleRes);

        // The text is kept here. onFinishInflate applies it.
        buttonText = a.getText(R.styleable.ProgressButton_text);

        // The TypedArray must be recycled once the values are read.
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        button = (AnyButton) findViewById(R.id.progress_button);
        progress = (ProgressBar) findViewById(android.R.id.progress);

        // Null when the attribute is absent, so the layout's own button text stays.
        if (buttonText != null) {
            button.setText(buttonText);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        button.setOnClickListener(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        button.setEnabled(enabled);
    }

    @Override
    public boolean isEnabled() {
        return button != null && button.isEnabled();
    }

    public void setProgressVisible(boolean showProgress) {
        // INVISIBLE rather than GONE, so the frame keeps the button's size while the progress bar
        // shows.
        button.setVisibility(showProgress ? View.INVISIBLE : View.VISIBLE);
        progress.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);
    }

}
