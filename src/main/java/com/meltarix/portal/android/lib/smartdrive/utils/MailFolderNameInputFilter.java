/*
 * Input filter that builds the full text the edit would produce and rejects the edit unless that
 * text passes. After trimming, it must be 1 to 100 characters long and must not be "." or "..". It
 * may use only ASCII letters, digits, space, hyphen, underscore, dot, äöüÄÖÜ and ß.
 */
package com.meltarix.portal.android.lib.smartdrive.utils;

import android.text.InputFilter;
import android.text.Spanned;

public class MailFolderNameInputFilter implements InputFilter {

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

		if (dest != null && source != null) {
			String originalString = dest.toString();
			String firstPart = originalString.substring(0, dstart);
			String lastPart = originalString.substring(dend);
			// Example: dest "abc" with dstart 1, dend 2 and source "x" gives "axc".
			String newName = firstPart + source.toString() + lastPart;

			if (!areValidCharacters(newName)) {
				return "";
			}
		}

		return null;
	}

	private boolean areValidCharacters(String newName) {
		if (newName != null) {
			newName = newName.trim();
			if (newName.length() == 0 || newName.length() > 100 || newName.equals("") || newName.equals(".")
					|| newName.equals("..")) {
				return false;
			}

			for (int i = 0; i < newName.length(); i++) {
				// Each character is tested on its own, so the pattern's ".*" parts match nothing
				// extra.
				String currentCharacter = String.valueOf(newName.charAt(i));
				boolean matchesValidLetters = currentCharacter
						.matches(".*[a-zA-Z\\ \\-\\_\\.0-9äöüÄÖÜß].*");
				if (!matchesValidLetters) {
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}

}
