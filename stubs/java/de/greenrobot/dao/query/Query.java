// Stand-in for greenDAO 2 (de.greenrobot.dao; its database flavour is served by no registry): a built SELECT whose
// parameters and limit can be set before each run.
package de.greenrobot.dao.query;

import android.database.Cursor;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.DaoException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Query<T> {

    private final AbstractDao<T, ?> dao;
    private final String sql;
    private final List<Object> parameters;
    private final int limitPosition;
    private final int offsetPosition;

    Query(AbstractDao<T, ?> dao, String sql, List<Object> parameters, int limitPosition, int offsetPosition) {
        this.dao = dao;
        this.sql = sql;
        this.parameters = parameters;
        this.limitPosition = limitPosition;
        this.offsetPosition = offsetPosition;
    }

    /** A copy with the parameters as built, for use by the calling thread. */
    public Query<T> forCurrentThread() {
        return new Query<>(dao, sql, new ArrayList<>(parameters), limitPosition, offsetPosition);
    }

    /** Sets a where parameter, indexed in the order the conditions were added. */
    public Query<T> setParameter(int index, Object parameter) {
        parameters.set(index, WhereCondition.toSqlValue(parameter));
        return this;
    }

    public void setLimit(int limit) {
        if (limitPosition == -1) {
            throw new IllegalStateException("Limit must be set with QueryBuilder before it can be used here");
        }
        parameters.set(limitPosition, limit);
    }

    public List<T> list() {
        return dao.loadAllAndCloseCursor(dao.getDatabase().rawQuery(sql, toStrings(parameters)));
    }

    public T unique() {
        List<T> list = list();
        if (list.size() > 1) {
            throw new DaoException("Expected unique result, but count was " + list.size());
        }
        return list.isEmpty() ? null : list.get(0);
    }

    /** Loads all results at once; the iterator holds no cursor, so closing it is optional. */
    public CloseableListIterator<T> listIterator() {
        final java.util.ListIterator<T> iterator = list().listIterator();
        return new CloseableListIterator<T>() {
            public boolean hasNext() { return iterator.hasNext(); }
            public T next() { return iterator.next(); }
            public boolean hasPrevious() { return iterator.hasPrevious(); }
            public T previous() { return iterator.previous(); }
            public int nextIndex() { return iterator.nextIndex(); }
            public int previousIndex() { return iterator.previousIndex(); }
            public void remove() { throw new UnsupportedOperationException(); }
            public void set(T t) { throw new UnsupportedOperationException(); }
            public void add(T t) { throw new UnsupportedOperationException(); }
            public void close() throws IOException { }
        };
    }

    static String[] toStrings(List<Object> values) {
        String[] result = new String[values.size()];
        for (int i = 0; i < result.length; i++) {
            Object value = values.get(i);
            result[i] = value != null ? value.toString() : null;
        }
        return result;
    }
}
