/*
 * Callbacks a naming dialog reports to: folder creation, rename, an invalid name or a null name.
 */
package com.meltarix.portal.android.lib.smartdrive.utils;

public interface NameDialogCallback {
	public boolean onCreateFolder(String newName);
	
	public void onRename(String newName, String originalName);
	
	public void onNameNotValid();
	
	public void onNameIsNull();
}
