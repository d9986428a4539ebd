package com.meltarix.portal.helper;

import android.text.TextUtils;
import android.widget.EditText;

public final class ValidationUtils {

    private ValidationUtils() {
    }

    /**
     * A required field is valid when it holds more than blanks.
     */
    public static boolean requiredFieldValid(EditText field) {
        return field != null && field.getText() != null && !TextUtils.isEmpty(field.getText().toString().trim());
    }
}
