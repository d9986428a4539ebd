// Stand-in for greenDAO 2 (de.greenrobot.dao; its database flavour is served by no registry): builds the SELECT of a
// DAO's table with conditions, joins, order, limit and offset.
package de.greenrobot.dao.query;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;

import java.util.ArrayList;
import java.util.List;

public class QueryBuilder<T> {

    private final AbstractDao<T, ?> dao;
    private final List<WhereCondition> conditions = new ArrayList<>();
    private final List<Join<T, ?>> joins = new ArrayList<>();
    private final StringBuilder orderBy = new StringBuilder();
    private Integer limit;
    private Integer offset;

    public QueryBuilder(AbstractDao<T, ?> dao) {
        this.dao = dao;
    }

    public QueryBuilder<T> where(WhereCondition condition, WhereCondition... more) {
        conditions.add(condition);
        for (WhereCondition c : more) {
            conditions.add(c);
        }
        return this;
    }

    public QueryBuilder<T> whereOr(WhereCondition first, WhereCondition second, WhereCondition... more) {
        conditions.add(WhereCondition.or(first, second, more));
        return this;
    }

    /** Joins the destination entity's table on its primary key. */
    public <J> Join<T, J> join(Property sourceProperty, Class<J> destinationEntityClass) {
        AbstractDao<J, ?> destinationDao = dao.getSession().getDao(destinationEntityClass);
        return join(sourceProperty, destinationEntityClass, destinationDao.getPkProperty());
    }

    /** Joins the destination entity's table where its property holds this entity's primary key. */
    public <J> Join<T, J> join(Class<J> destinationEntityClass, Property destinationProperty) {
        return join(dao.getPkProperty(), destinationEntityClass, destinationProperty);
    }

    public <J> Join<T, J> join(Property sourceProperty, Class<J> destinationEntityClass, Property destinationProperty) {
        AbstractDao<J, ?> destinationDao = dao.getSession().getDao(destinationEntityClass);
        Join<T, J> join = new Join<>("J" + (joins.size() + 1), sourceProperty, destinationDao, destinationProperty);
        joins.add(join);
        return join;
    }

    public QueryBuilder<T> orderAsc(Property... properties) {
        return order(" ASC", properties);
    }

    public QueryBuilder<T> orderDesc(Property... properties) {
        return order(" DESC", properties);
    }

    private QueryBuilder<T> order(String direction, Property... properties) {
        for (Property property : properties) {
            orderBy.append(orderBy.length() == 0 ? "" : ",").append("T.\"").append(property.columnName).append('"')
                    .append(direction);
        }
        return this;
    }

    public QueryBuilder<T> limit(int limit) {
        this.limit = limit;
        return this;
    }

    public QueryBuilder<T> offset(int offset) {
        this.offset = offset;
        return this;
    }

    public Query<T> build() {
        StringBuilder sql = new StringBuilder("SELECT ");
        String[] columns = dao.getAllColumns();
        for (int i = 0; i < columns.length; i++) {
            sql.append(i == 0 ? "T.\"" : ",T.\"").append(columns[i]).append('"');
        }
        List<Object> values = new ArrayList<>();
        appendFromAndWhere(sql, values);
        if (orderBy.length() > 0) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        int limitPosition = -1;
        int offsetPosition = -1;
        if (limit != null || offset != null) {
            sql.append(" LIMIT ?");
            limitPosition = values.size();
            // With only an offset set, this stub binds a limit of -1, which SQLite reads as no
            // limit; greenDAO's builder throws IllegalStateException for an offset without a
            // limit.
            values.add(limit != null ? limit : -1);
            if (offset != null) {
                sql.append(" OFFSET ?");
                offsetPosition = values.size();
                values.add(offset);
            }
        }
        return new Query<>(dao, sql.toString(), values, limitPosition, offsetPosition);
    }

    private void appendFromAndWhere(StringBuilder sql, List<Object> values) {
        sql.append(" FROM \"").append(dao.getTablename()).append("\" T");
        for (Join<T, ?> join : joins) {
            sql.append(" JOIN \"").append(join.destinationDao.getTablename()).append("\" ").append(join.alias)
                    .append(" ON T.\"").append(join.sourceProperty.columnName).append("\"=").append(join.alias)
                    .append(".\"").append(join.destinationProperty.columnName).append('"');
        }
        boolean first = true;
        for (WhereCondition condition : conditions) {
            sql.append(first ? " WHERE " : " AND ");
            first = false;
            condition.appendTo(sql, "T");
            condition.appendValuesTo(values);
        }
        for (Join<T, ?> join : joins) {
            for (WhereCondition condition : join.conditions) {
                sql.append(first ? " WHERE " : " AND ");
                first = false;
                condition.appendTo(sql, join.alias);
                condition.appendValuesTo(values);
            }
        }
    }

    /** Deletes the rows this builder selects; limit, offset and order are not applied. */
    public DeleteQuery<T> buildDelete() {
        // Rows are matched by primary key through a sub-select, so joins and their conditions are
        // honoured here; greenDAO's buildDelete throws DaoException when the builder has any join.
        String pk = dao.getPkProperty().columnName;
        StringBuilder sql = new StringBuilder("DELETE FROM \"").append(dao.getTablename()).append("\" WHERE \"")
                .append(pk).append("\" IN (SELECT T.\"").append(pk).append('"');
        List<Object> values = new ArrayList<>();
        appendFromAndWhere(sql, values);
        return new DeleteQuery<>(dao, sql.append(')').toString(), values);
    }

    public List<T> list() {
        return build().list();
    }

    public CloseableListIterator<T> listIterator() {
        return build().listIterator();
    }

    public T unique() {
        return build().unique();
    }

    public long count() {
        StringBuilder sql = new StringBuilder("SELECT COUNT(*)");
        List<Object> values = new ArrayList<>();
        appendFromAndWhere(sql, values);
        android.database.Cursor cursor = dao.getDatabase().rawQuery(sql.toString(), Query.toStrings(values));
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }
}
