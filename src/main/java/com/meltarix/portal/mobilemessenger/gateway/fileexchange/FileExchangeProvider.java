/*
 * Abstract contract for moving file attachments: a blocking upload that reports through a callback
 * and returns whether it succeeded, and a download that reports only through its callback.
 */
package com.meltarix.portal.mobilemessenger.gateway.fileexchange;

import com.meltarix.portal.mobilemessenger.crypto.KeyblockManager;
import com.meltarix.portal.mobilemessenger.data.Keyblock;
import com.meltarix.portal.mobilemessenger.data.XFile;

public abstract class FileExchangeProvider {

	public abstract boolean uploadFileSync(KeyblockManager keyblockManager, Keyblock keyblock, XFile file, FileExchangeCallback<XFile> callback);

	public abstract void downloadFile(KeyblockManager keyblockManager, XFile file,
                                      FileExchangeCallback<XFile> callback);
}
