package com.meltarix.portal.android.lib.util;

/**
 * Possible genders.
 */
public enum Gender {
	/**
	 * Gender is not known.
	 */
	UNKNOWN,

	/**
	 * Male gender.
	 */
	MALE,

	/**
	 * Female gender.
	 */
	FEMALE;
}
