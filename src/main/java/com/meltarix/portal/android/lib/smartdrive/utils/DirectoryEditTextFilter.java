/*
 * Input filter that rejects an edit if any inserted character is listed in the charsNotAllowed
 * resource. The constructor marks each listed character false, then forces space back to true.
 * filter checks every inserted character against that map.
 */
package com.meltarix.portal.android.lib.smartdrive.utils;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

import com.meltarix.portal.android.android.lib.R;

import java.util.HashMap;

/**
 * This class holds a map of all forbidden characters that cannot be used for directory names.
 */
public class DirectoryEditTextFilter implements InputFilter {

	final HashMap<Character, Boolean> allowed = new HashMap<>();

	public DirectoryEditTextFilter(Context context) {
		String stringNotAllowed = context.getString(R.string.charsNotAllowed);
		for (int i = 0; i < stringNotAllowed.length(); i++) {
			this.allowed.put(stringNotAllowed.charAt(i), false);
		}
		this.allowed.put(' ', true);
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		for (int i = start; i < end; ++i) {
			if (!isCharacterAllowed(source.charAt(i))) {
				// Returning empty drops the whole insertion, not just the bad characters, while
				// null keeps it unchanged.
				return "";
			}
		}
		return null;
	}

	private boolean isCharacterAllowed(char character) {
		// Characters that are not in the map are allowed.
		return !allowed.containsKey(character) || allowed.get(character);
	}
}
