/*
 * Wraps a single e-mail address string that is checked on construction, so every instance holds a
 * non-empty value accepted by EmailAddressValidator.isValidAddressOnly. Equality and hashing
 * compare that exact string, case included.
 */
package com.meltarix.portal.model;

import android.text.TextUtils;

import com.meltarix.portal.android.lib.email.EmailAddressValidator;

/**
 * Generic class for E-Mail address validation.
 */

public class EmailAddress {

	private String mEmailAddress;

	public EmailAddress(String emailAddress) {
		// The empty check runs first, so null or "" fails with its own message before the
		// validator sees it.
		if (TextUtils.isEmpty(emailAddress)) {
			throw new IllegalArgumentException("e-mail is empty");
		}
		if (!isValid(emailAddress)) {
			throw new IllegalArgumentException("Invalid e-mail address");
		}
		this.mEmailAddress = emailAddress;
	}

	public static boolean isValid(String emailAddress) {
		return EmailAddressValidator.isValidAddressOnly(emailAddress);
	}

	public String getValue() {
		return mEmailAddress;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof EmailAddress)) return false;

		EmailAddress that = (EmailAddress) o;

		return !(mEmailAddress != null ? !mEmailAddress.equals(that.mEmailAddress) : that.mEmailAddress != null);

	}

	@Override
	public int hashCode() {
		return mEmailAddress != null ? mEmailAddress.hashCode() : 0;
	}
}
