package com.meltarix.davsync.syncservice.setup;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;

/**
 * {@link Parcelable} implementation of a {@link AuthorityConfig}.
 * <p>
 * NOTE: The class is immutable.
 */
public final class LegacyComsAuthorityConfig implements AuthorityConfig {

	public static final Creator<LegacyComsAuthorityConfig> CREATOR = new Creator<LegacyComsAuthorityConfig>() {

		@Override
		public LegacyComsAuthorityConfig createFromParcel(Parcel source) {
			// Reads authority, then permissions, mirroring writeToParcel. No uri or scope is
			// parceled because this type has neither.
			return new LegacyComsAuthorityConfig(source.readString(), source.createStringArray());
		}

		@Override
		public LegacyComsAuthorityConfig[] newArray(int size) {
			return new LegacyComsAuthorityConfig[size];
		}
	};

	private final String authority;

	private final String[] permissions;

	/**
	 * Create a new {@link LegacyComsAuthorityConfig} instance.
	 *
	 * @param authority
	 *            the authority as a {@link String}.
	 * @param permissions
	 *            the required permissions as an array of {@link String Strings}.
	 * @throws NullPointerException
	 *             if {@code permissions} is {@code null}.
	 */
	@JsonCreator
	public LegacyComsAuthorityConfig(@JsonProperty("authority") String authority,
            @JsonProperty("permissions") String[] permissions) {

		this.authority = authority;
		// The array is copied to keep the instance immutable. A null array throws
		// NullPointerException.
		this.permissions = permissions.clone();
	}

	@Override
	public String authority() {
		return authority;
	}

	/**
	 * @throws UnsupportedOperationException
	 *             If this {@link AuthorityConfig} doesn't support a fixed URI.
	 */
	@Override
	public URI uri()
	{
		// Always throws. Callers must not ask a legacy config for a base URI.
		throw new UnsupportedOperationException("Legacy COMS sync doesn't support a fixed base uri.");
	}

	/**
	 * @throws UnsupportedOperationException
	 *             If this {@link AuthorityConfig} doesn't support scopes.
	 */
	@Override
	public String scope()
	{
		// Always throws. A legacy config has no scope.
		throw new UnsupportedOperationException("Legacy COMS sync doesn't support a scopes.");
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// The order must stay in step with CREATOR.createFromParcel.
		dest.writeString(authority);
		dest.writeStringArray(permissions);
	}
}
