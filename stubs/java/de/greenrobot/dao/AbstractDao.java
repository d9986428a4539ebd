// Stand-in for greenDAO 2 (de.greenrobot.dao; its database flavour is served by no registry): the CRUD base of the
// generated DAOs. Subclasses bind and read the columns; this class writes the SQL and keeps the identity scope.
package de.greenrobot.dao;

import android.database.Cursor;

import de.greenrobot.dao.database.Database;
import de.greenrobot.dao.database.DatabaseStatement;
import de.greenrobot.dao.identityscope.IdentityScope;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractDao<T, K> {

    protected final DaoConfig config;
    protected final Database db;
    protected final IdentityScope<K, T> identityScope;
    protected final AbstractDaoSession session;

    public AbstractDao(DaoConfig config) {
        this(config, null);
    }

    @SuppressWarnings("unchecked")
    public AbstractDao(DaoConfig config, AbstractDaoSession daoSession) {
        this.config = config;
        this.session = daoSession;
        this.db = config.db;
        this.identityScope = (IdentityScope<K, T>) config.getIdentityScope();
    }

    protected abstract void bindValues(DatabaseStatement stmt, T entity);

    public abstract K readKey(Cursor cursor, int offset);

    public abstract T readEntity(Cursor cursor, int offset);

    public abstract void readEntity(Cursor cursor, T entity, int offset);

    protected abstract K updateKeyAfterInsert(T entity, long rowId);

    public abstract K getKey(T entity);

    protected abstract boolean isEntityUpdateable();

    public AbstractDaoSession getSession() {
        return session;
    }

    public Database getDatabase() {
        return db;
    }

    public String getTablename() {
        return config.tablename;
    }

    public String[] getAllColumns() {
        return config.allColumns;
    }

    public Property getPkProperty() {
        return config.pkProperty;
    }

    public QueryBuilder<T> queryBuilder() {
        return new QueryBuilder<>(this);
    }

    private String selectAll() {
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < config.allColumns.length; i++) {
            sql.append(i == 0 ? "T.\"" : ",T.\"").append(config.allColumns[i]).append('"');
        }
        return sql.append(" FROM \"").append(config.tablename).append("\" T").toString();
    }

    private String pkWhere() {
        return " WHERE \"" + config.pkProperty.columnName + "\"=?";
    }

    public T load(K key) {
        if (key == null) {
            return null;
        }
        if (identityScope != null) {
            T cached = identityScope.get(key);
            if (cached != null) {
                return cached;
            }
        }
        List<T> list = loadAllAndCloseCursor(db.rawQuery(selectAll() + " WHERE T.\"" + config.pkProperty.columnName
                + "\"=?", new String[]{key.toString()}));
        return list.isEmpty() ? null : list.get(0);
    }

    public List<T> loadAll() {
        return loadAllAndCloseCursor(db.rawQuery(selectAll(), null));
    }

    public void refresh(T entity) {
        K key = getKey(entity);
        if (key == null) {
            throw new DaoException("Entity has key null");
        }
        Cursor cursor = db.rawQuery(selectAll() + " WHERE T.\"" + config.pkProperty.columnName + "\"=?",
                new String[]{key.toString()});
        try {
            if (!cursor.moveToFirst()) {
                throw new DaoException("Entity does not exist in the database anymore: " + entity.getClass()
                        + " with key " + key);
            }
            readEntity(cursor, entity, 0);
            attachEntity(key, entity);
        } finally {
            cursor.close();
        }
    }

    /** Reads every row of the cursor, returning the scope's instance for rows already loaded. */
    public List<T> loadAllAndCloseCursor(Cursor cursor) {
        try {
            List<T> list = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                list.add(loadCurrent(cursor));
            }
            return list;
        } finally {
            cursor.close();
        }
    }

    protected T loadCurrent(Cursor cursor) {
        if (identityScope != null) {
            K key = readKey(cursor, 0);
            T cached = key != null ? identityScope.get(key) : null;
            if (cached != null) {
                return cached;
            }
            T entity = readEntity(cursor, 0);
            attachEntity(key, entity);
            return entity;
        }
        return readEntity(cursor, 0);
    }

    private void attachEntity(K key, T entity) {
        if (identityScope != null && key != null) {
            identityScope.put(key, entity);
        }
    }

    public long insert(T entity) {
        return executeInsert(entity, "INSERT INTO ");
    }

    public long insertOrReplace(T entity) {
        return executeInsert(entity, "INSERT OR REPLACE INTO ");
    }

    private long executeInsert(T entity, String verb) {
        StringBuilder sql = new StringBuilder(verb).append('"').append(config.tablename).append("\" (");
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < config.allColumns.length; i++) {
            sql.append(i == 0 ? "\"" : ",\"").append(config.allColumns[i]).append('"');
            values.append(i == 0 ? "?" : ",?");
        }
        sql.append(") VALUES (").append(values).append(')');
        DatabaseStatement stmt = db.compileStatement(sql.toString());
        try {
            bindValues(stmt, entity);
            long rowId = stmt.executeInsert();
            attachEntity(updateKeyAfterInsert(entity, rowId), entity);
            return rowId;
        } finally {
            stmt.close();
        }
    }

    public void insertOrReplaceInTx(Iterable<T> entities) {
        db.beginTransaction();
        try {
            for (T entity : entities) {
                insertOrReplace(entity);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @SafeVarargs
    public final void insertOrReplaceInTx(T... entities) {
        insertOrReplaceInTx(Arrays.asList(entities));
    }

    public void update(T entity) {
        K key = getKey(entity);
        if (key == null) {
            throw new DaoException("Cannot update entity without key - was it inserted before?");
        }
        StringBuilder sql = new StringBuilder("UPDATE \"").append(config.tablename).append("\" SET ");
        for (int i = 0; i < config.allColumns.length; i++) {
            sql.append(i == 0 ? "\"" : ",\"").append(config.allColumns[i]).append("\"=?");
        }
        DatabaseStatement stmt = db.compileStatement(sql.append(pkWhere()).toString());
        try {
            bindValues(stmt, entity);
            bindKey(stmt, config.allColumns.length + 1, key);
            stmt.execute();
            attachEntity(key, entity);
        } finally {
            stmt.close();
        }
    }

    public void updateInTx(Iterable<T> entities) {
        db.beginTransaction();
        try {
            for (T entity : entities) {
                update(entity);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @SafeVarargs
    public final void updateInTx(T... entities) {
        updateInTx(Arrays.asList(entities));
    }

    public void delete(T entity) {
        K key = getKey(entity);
        if (key == null) {
            throw new DaoException("Entity has no key");
        }
        deleteByKey(key);
    }

    public void deleteByKey(K key) {
        // A null key is not checked before binding, so bindKey fails with NullPointerException.
        // greenDAO's deleteByKey throws a DaoException for a null key.
        DatabaseStatement stmt = db.compileStatement("DELETE FROM \"" + config.tablename + "\"" + pkWhere());
        try {
            bindKey(stmt, 1, key);
            stmt.execute();
        } finally {
            stmt.close();
        }
        if (identityScope != null) {
            identityScope.remove(key);
        }
    }

    public void deleteInTx(Iterable<T> entities) {
        db.beginTransaction();
        try {
            for (T entity : entities) {
                delete(entity);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @SafeVarargs
    public final void deleteInTx(T... entities) {
        deleteInTx(Arrays.asList(entities));
    }

    private void bindKey(DatabaseStatement stmt, int index, K key) {
        if (key instanceof Long) {
            stmt.bindLong(index, (Long) key);
        } else {
            stmt.bindString(index, key.toString());
        }
    }
}
