/*
 * Debugging helpers that work on a user's local data. One copies that user's database file into
 * the public Downloads directory under a timestamped name. The other counts the rows whose
 * parent_id matches a given key, queried through the content resolver. Both find the user's data
 * from the internal user id: the dump through the database helper's name, the count through the
 * contract's container URI.
 */
package com.meltarix.portal.android.lib.smartdrive.request.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import com.meltarix.portal.android.lib.smartdrive.business.Contract;
import com.meltarix.portal.android.lib.smartdrive.business.RestFSDatabaseHelper;
import com.meltarix.portal.android.lib.smartdrive.business.UserId;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Helper class, used for debugging purposes only.
 */
public class DebugUtil {

	/**
	 * Copies the database file to the public downloads directory.
	 * 
	 * @param appIdentifier
	 *            will be in the name of the dumped file
	 */
	public static void dumpDBToSDCard(Context context, String appIdentifier, UserId internalUserId) {

		File dbFile = context.getDatabasePath(RestFSDatabaseHelper.getDatabaseName(internalUserId));

		DateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.getDefault());
		Date date = new Date();

		String dateStr = dateFormater.format(date);
		// Example: for identifier "app" and database file "user.db", the target is "app_user_",
		// then the yyyy-MM-dd_HHmm stamp, then ".db". Because the stamp stops at minutes, a second
		// dump within the same minute gets the same name and overwrites the first copy.
		String targetName = appIdentifier + "_" + FilenameUtils.getBaseName(dbFile.getName()) + "_" + dateStr + "."
				+ FilenameUtils.getExtension(dbFile.getName());

		File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File exportDb = new File(sdCard, targetName);

		try {
			FileUtils.copyFile(dbFile, exportDb);
			// Passing false makes the copy readable by everyone, not just the owner.
			exportDb.setReadable(true, false);
			Log.e(appIdentifier, "Dumped DB to " + exportDb);
		} catch (IOException e) {
			// A failed copy is only logged, and the caller receives no signal.
			Log.e(appIdentifier, "Could not copy DB File to SD Card", e);
		}
	}

	public static int countChildreen(String appIdentifier, ContentResolver contentResolver, String parentKey,
			UserId internalUserId) {

		// The parent key is passed as a bound selection argument rather than joined into the
		// selection text.
		Cursor cursor = contentResolver.query(Contract.getBaseResourceContainerUri(internalUserId), null,
				"parent_id = ?", new String[] { parentKey }, null);
		cursor.moveToFirst();
		// getCount gives the size of the whole result, and the cursor is closed before returning.
		int childreenCounter = cursor.getCount();
		cursor.close();
		return childreenCounter;
	}
}
