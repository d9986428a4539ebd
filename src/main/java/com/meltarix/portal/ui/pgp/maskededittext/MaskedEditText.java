/*
 * Reformats the field after every edit: afterTextChanged strips the mask's own characters from the
 * current text with toRaw and lays what remains back into the mask with format. onTextChanged
 * records where the edit ended and how far it moved the following characters, so that toRaw can
 * compare each of them with the mask position it held before. The formatting flag keeps the
 * replace made by afterTextChanged from being handled again.
 */
package com.meltarix.portal.ui.pgp.maskededittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.melletix.k9.R;

/**
 * A text field that lays the typed characters into a mask (attribute "mask"): each '#' takes one
 * typed character, every other mask character is put in by the field itself, e.g. "####-####".
 * getRawText returns the typed characters only.
 */
public class MaskedEditText extends AppCompatEditText {

    private static final char PLACEHOLDER = '#';

    private String mask;
    private boolean formatting;
    private int shiftFrom;
    private int shift;

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaskedEditText);
        mask = a.getString(R.styleable.MaskedEditText_mask);
        a.recycle();
        if (mask == null) {
            mask = "";
        } else {
            // Caps the text at the mask length; with no mask the field is neither limited nor
            // formatted.
            setFilters(new InputFilter[] { new InputFilter.LengthFilter(mask.length()) });
        }
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!formatting) {
                    // Characters from shiftFrom on sat shift places further along before the edit;
                    // inserting one character at index 2 gives shiftFrom 3 and shift -1.
                    shiftFrom = start + count;
                    shift = before - count;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting || mask.isEmpty()) {
                    return;
                }
                formatting = true;
                String formatted = format(toRaw(s.toString()));
                // The formatted text lines up with the mask again, so later toRaw calls compare
                // positions without an offset.
                shift = 0;
                if (!formatted.equals(s.toString())) {
                    s.replace(0, s.length(), formatted);
                }
                formatting = false;
            }
        });
    }

    /**
     * The typed characters without the mask's own characters.
     */
    public String getRawText() {
        return toRaw(getText() == null ? "" : getText().toString());
    }

    private String toRaw(String text) {
        if (mask.isEmpty()) {
            return text;
        }
        StringBuilder raw = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int m = i >= shiftFrom ? i + shift : i;
            // A character is dropped only if its mask position holds that same literal. For mask
            // "##-##", typing '3' after "12" yields "123"; the '3' maps to '-' and is kept, so raw
            // is "123" and format gives "12-3".
            boolean literal = m >= 0 && m < mask.length() && mask.charAt(m) != PLACEHOLDER && mask.charAt(m) == c;
            if (!literal) {
                raw.append(c);
            }
        }
        return raw.toString();
    }

    private String format(String raw) {
        StringBuilder formatted = new StringBuilder();
        int next = 0;
        // Stops once raw is used up, so a literal is added only before a following typed
        // character: raw "12" stays "12", not "12-". Typed characters beyond the mask's
        // placeholders are dropped.
        for (int i = 0; i < mask.length() && next < raw.length(); i++) {
            if (mask.charAt(i) == PLACEHOLDER) {
                formatted.append(raw.charAt(next++));
            } else {
                formatted.append(mask.charAt(i));
            }
        }
        return formatted.toString();
    }
}
