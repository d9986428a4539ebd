// Stand-in for the dmfs Android sync state library (org.dmfs.android.syncstate), members called by the app only.
package org.dmfs.android.syncstate;

import java.io.IOException;

import org.dmfs.xmlobjects.ElementDescriptor;
import org.dmfs.xmlobjects.XmlContext;

/**
 * Typed values a sync adapter keeps per account between syncs, stored as an XML document.
 */
public interface SyncState
{
	<T> T get(ElementDescriptor<T> descriptor);

	<T> void set(ElementDescriptor<T> descriptor, T value);

	/**
	 * Reads the stored state; its elements are looked up in the given context.
	 */
	void load(XmlContext context) throws IOException;

	/**
	 * Writes the state, as the account's sync adapter if asSyncAdapter is true.
	 */
	void store(XmlContext context, boolean asSyncAdapter) throws IOException;
}
