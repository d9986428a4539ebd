// Stand-in for greenDAO 2 (de.greenrobot.dao; its database flavour is served by no registry).
package de.greenrobot.dao.query;

import java.io.Closeable;
import java.util.ListIterator;

public interface CloseableListIterator<T> extends ListIterator<T>, Closeable {
}
