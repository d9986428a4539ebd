/*
 * Plain JUnit checks of WinNameValidator.isValid. Ordinary names, a leading dot and a reserved
 * word used only as a prefix pass. Empty names, reserved characters, control characters, reserved
 * device names in any case with or without an extension, and a trailing dot or space fail.
 */
package com.meltarix.portal.android.lib.smartdrive.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WinNameValidatorTest {

    @Test
    public void acceptsOrdinaryNames() {
        assertTrue(WinNameValidator.isValid("Report 2016.pdf"));
        assertTrue(WinNameValidator.isValid(".profile"));
        // A reserved device name counts only as the whole part before the extension, so
        // console.log passes.
        assertTrue(WinNameValidator.isValid("console.log"));
    }

    @Test
    public void rejectsWhatWindowsRejects() {
        assertFalse(WinNameValidator.isValid(""));
        assertFalse(WinNameValidator.isValid("a:b"));
        assertFalse(WinNameValidator.isValid("what?"));
        assertFalse(WinNameValidator.isValid("tab\there"));
        assertFalse(WinNameValidator.isValid("CON"));
        // lpt1.txt fails, so the reserved-name check ignores case and looks at the name before the
        // extension.
        assertFalse(WinNameValidator.isValid("lpt1.txt"));
        assertFalse(WinNameValidator.isValid("name."));
        assertFalse(WinNameValidator.isValid("name "));
    }
}
