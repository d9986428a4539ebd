// Stand-in for greenDAO 2 (de.greenrobot.dao; its database flavour is served by no registry): the DAOs of one database
// and its transactions.
package de.greenrobot.dao;

import de.greenrobot.dao.database.Database;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class AbstractDaoSession {

    private final Database db;
    private final Map<Class<?>, AbstractDao<?, ?>> entityToDao = new HashMap<>();

    public AbstractDaoSession(Database db) {
        this.db = db;
    }

    protected <T> void registerDao(Class<T> entityClass, AbstractDao<T, ?> dao) {
        entityToDao.put(entityClass, dao);
    }

    @SuppressWarnings("unchecked")
    public <T> AbstractDao<T, ?> getDao(Class<T> entityClass) {
        AbstractDao<?, ?> dao = entityToDao.get(entityClass);
        if (dao == null) {
            throw new DaoException("No DAO registered for " + entityClass);
        }
        return (AbstractDao<T, ?>) dao;
    }

    @SuppressWarnings("unchecked")
    public <T> void refresh(T entity) {
        getDao((Class<T>) entity.getClass()).refresh(entity);
    }

    public Database getDatabase() {
        return db;
    }

    public void runInTx(Runnable runnable) {
        db.beginTransaction();
        try {
            runnable.run();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public <V> V callInTx(Callable<V> callable) throws Exception {
        db.beginTransaction();
        try {
            V result = callable.call();
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * RuntimeExceptions from the callable pass through unwrapped here, unlike greenDAO, which
     * wraps every exception the callable throws in a DaoException("Callable failed").
     */
    public <V> V callInTxNoException(Callable<V> callable) {
        try {
            return callInTx(callable);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new DaoException("Callable failed", e);
        }
    }
}
