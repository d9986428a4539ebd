/*
 * Carries the user facts an ad network can target on: advertising id, tracker origin, paying
 * status, hashed account id, gender, birthday, postal code and country. Getters fill gaps: gender
 * falls back to UNKNOWN and age to -1. AdFragment skips ads entirely for paying customers.
 */
package com.meltarix.portal.android.lib.ads;

import com.meltarix.portal.android.lib.util.Gender;

import java.util.Calendar;
import java.util.Date;

/**
 * The class manages the targeting properties.
 */
public class AdTargeting {
	/**
	 * Starts as "0", the same value AdvertisingIdGetter reports when its lookup fails.
	 */
	private String advertisingId = "0";
	private String trackerOrigin;
	private boolean isPayingCustomer;
	private String hashedAccountId;
	private Gender gender;
	private Date birthday;
	private String postalCode;
	private String country;

	public Gender getGender() {
		return gender == null ? Gender.UNKNOWN : gender;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}

	public int getAge() {
		// -1 means no birthday is set, and hasAge relies on this value.
		int calcAge = -1;
		if (birthday != null) {
			final Calendar now = Calendar.getInstance();
			final Calendar birthDay = Calendar.getInstance();
			birthDay.setTime(birthday);
			calcAge = now.get(Calendar.YEAR) - birthDay.get(Calendar.YEAR);

			// The year difference is lowered by one while this year's birthday is still ahead. For
			// someone born on the 15th, a check on the 10th of the same month 34 calendar years
			// later gives 34 - 1 = 33.
			if (birthDay.get(Calendar.MONTH) > now.get(Calendar.MONTH)) {
				//Birthdays not reached this year
				calcAge--;
			} else if (birthDay.get(Calendar.MONTH) == now.get(Calendar.MONTH)
					&& birthDay.get(Calendar.DAY_OF_MONTH) > now.get(Calendar.DAY_OF_MONTH)) {
				//Birthday's day is bigger than now's day
				calcAge--;
			}
		}

		return calcAge;
	}

	public boolean hasAge() {
		return getAge() != -1;
	}

	public void setBirthday(Date birthday) {
		this.birthday = birthday;
	}

	public Date getBirthday() {
		return this.birthday;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getCountry() {
		return country;
	}

	public String getCountryAndPostalCode() {
		return country + "_" + postalCode;
	}

	public void setCountry(String country) {
		// Upper-cased with the default locale so stored codes share one case. Null clears the
		// country.
		this.country = country != null ? country.toUpperCase() : null;
	}

	public boolean hasCountry() {
		return country != null;
	}

	public String getTrackerOrigin() {
		return trackerOrigin;
	}

	public boolean hasTrackerOrigin() {
		return trackerOrigin != null;
	}

	public void setTrackerOrigin(String trackerSource) {
		this.trackerOrigin = trackerSource;
	}

	public boolean isPayingCustomer() {
		return isPayingCustomer;
	}

	public void setPayingCustomer(boolean isPayingCustomer) {
		this.isPayingCustomer = isPayingCustomer;
	}

	public void setHashedAccountId(String hashedAccountId) {
		this.hashedAccountId = hashedAccountId;
	}

	public String getHashedAccountId() {
		return hashedAccountId;
	}

	public void setAdvertisingId(String id) {
		advertisingId = id;
	}

	public String getAdvertisingId() {
		return advertisingId;
	}

}
