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
public final class DavAuthorityConfig implements AuthorityConfig {

	public static final Creator<DavAuthorityConfig> CREATOR = new Creator<DavAuthorityConfig>() {

		@Override
		public DavAuthorityConfig createFromParcel(Parcel source) {
			// Fields are read in the order writeToParcel writes them: authority, permissions, uri,
			// scope. Changing one side means changing the other.
			return new DavAuthorityConfig(source.readString(), source.createStringArray(), URI.create(source.readString()),
					source.readString());
		}

		@Override
		public DavAuthorityConfig[] newArray(int size) {
			return new DavAuthorityConfig[size];
		}
	};

	private final String authority;

	private final String[] permissions;

	private final URI uri;

	private final String scope;

	/**
	 * Create a new {@link DavAuthorityConfig} instance.
	 *
	 * @param authority
	 *            the authority as a {@link String}.
	 * @param permissions
	 *            the required permissions as an array of {@link String Strings}.
	 * @param uri
	 *            the URI of the dav server to sync with, without path, but with a trailing '/'.
	 * @param scope
	 *            the scope as a dot separated path, e.g. "com.gmx.webdav.v1 to be used for e.g. auth token, never with
	 *            a trailing dot.
	 * @throws NullPointerException
	 *             if {@code permissions} is {@code null}.
	 */
	@JsonCreator
	public DavAuthorityConfig(@JsonProperty("authority") String authority,
            @JsonProperty("permissions") String[] permissions,
            @JsonProperty("uri") URI uri,
            @JsonProperty("scope") String scope) {

		this.authority = authority;
		// The array is copied so later changes to the caller's array can't reach this immutable
		// instance. A null array throws NullPointerException here.
		this.permissions = permissions.clone();
		this.uri = uri;
		this.scope = scope;
	}

	public String authority() {
		return authority;
	}

	public URI uri() {
		return uri;
	}

	public String scope() {
		return scope;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(authority);
		dest.writeStringArray(permissions);
		// The URI travels as its ASCII string and is parsed back with URI.create, so uri must be
		// non-null to be parceled.
		dest.writeString(uri.toASCIIString());
		dest.writeString(scope);
	}
}
