/*
 * A Resource that also carries the UploadFile to send, so it can be passed between Android
 * components as a Parcelable. Writing delegates the base fields to Resource and then serializes
 * the file. The Parcel constructor reads them back in that order, and CREATOR builds instances
 * through that constructor.
 */
package com.meltarix.portal.android.lib.smartdrive.request.util;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.meltarix.portal.android.lib.smartdrive.utils.UploadFile;

public class UploadResource extends Resource {

	public final UploadFile file;

	public UploadResource(String finalResourceId, String uploadUri, String fileName, UploadFile file) {
		super(finalResourceId, uploadUri, fileName);
		this.file = file;
	}

	/**
	 * Copies the three base fields from an existing resource and attaches the file.
	 */
	public UploadResource(Resource resource, UploadFile file) {
		super(resource.finalResourceId, resource.uploadUri, resource.fileName);
		this.file = file;
	}

	/**
	 * Parcelable implementation
	 */

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order as UploadResource(Parcel): base fields first, then the file.
		super.writeToParcel(dest, flags);
		// writeSerializable requires the UploadFile to be Serializable, and the Parcel constructor
		// casts it back on reading.
		dest.writeSerializable(file);
	}

	public UploadResource(Parcel in) {
		super(in);
		file = (UploadFile) in.readSerializable();
	}

	public static final Parcelable.Creator<UploadResource> CREATOR = new Parcelable.Creator<UploadResource>() {
		@Override
		public UploadResource createFromParcel(Parcel in) {
			return new UploadResource(in);
		}

		@Override
		public UploadResource[] newArray(int size) {
			return new UploadResource[size];
		}
	};

	public void setUploadUri(Uri uri) {
		// Replaces the upload URI after construction and stores it as a string, the same type the
		// constructors take.
		uploadUri = uri.toString();
	}
}
