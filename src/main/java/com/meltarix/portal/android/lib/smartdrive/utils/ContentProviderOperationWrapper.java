/*
 * Pairs a content provider operation with a label and a rule for judging its batch result. The
 * two-argument constructor expects a result that carries a URI. The four-argument one expects a
 * row count inside an inclusive range. deletedSomething relies on the label's prefix to recognise
 * deletes.
 */
package com.meltarix.portal.android.lib.smartdrive.utils;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;

public class ContentProviderOperationWrapper {

	final String comment;
	final ContentProviderOperation operation;

	/**
	 * The defaults accept any count, and only the range constructor narrows them.
	 */
	public int expectedMin = Integer.MIN_VALUE;
	public int expectedMax = Integer.MAX_VALUE;

	boolean expectUri = false;

	public ContentProviderOperationWrapper(String comment, ContentProviderOperation operation) {
		this.comment = comment;
		this.operation = operation;

		this.expectUri = true;
	}

	public ContentProviderOperationWrapper(String comment, ContentProviderOperation operation, int expectedMin,
			int expectedMax) {
		this.comment = comment;
		this.operation = operation;

		this.expectedMin = expectedMin;
		this.expectedMax = expectedMax;
	}

	public boolean isExpectedResult(ContentProviderResult result) {

		if (expectUri) {
			return result.uri != null;
		} else {
			// The range includes both ends: with min 1 and max 1, a count of 0 or 2 fails.
			return result.count >= expectedMin && result.count <= expectedMax;
		}
	}

	public ContentProviderOperation getOperation() {
		return operation;
	}

	@Override
	public String toString() {
		return comment + " [" + operation + "]";
	}

	/**
	 * @return true if it was a delete call that deleted something, false otherwise.
	 */
	public boolean deletedSomething(ContentProviderResult result) {
		// The check depends on the label text; "delete row" also matches, because it is
		// upper-cased before the prefix test.
		return comment != null && comment.toUpperCase().startsWith("DELETE") && result.count > 0;
	}

}
