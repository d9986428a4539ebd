// Stand-in for greenDAO 2 (de.greenrobot.dao; its database flavour is served by no registry): a built DELETE.
package de.greenrobot.dao.query;

import de.greenrobot.dao.AbstractDao;

import java.util.List;

public class DeleteQuery<T> {

    private final AbstractDao<T, ?> dao;
    private final String sql;
    private final List<Object> parameters;

    DeleteQuery(AbstractDao<T, ?> dao, String sql, List<Object> parameters) {
        this.dao = dao;
        this.sql = sql;
        this.parameters = parameters;
    }

    /** Deletes the rows; entities already loaded stay in the identity scope. */
    public void executeDeleteWithoutDetachingEntities() {
        dao.getDatabase().execSQL(sql, parameters.toArray());
    }
}
