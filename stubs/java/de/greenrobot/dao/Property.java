// Stand-in for greenDAO 2 (de.greenrobot.dao; its database flavour is served by no registry): one column of an entity,
// making the conditions the query builder takes.
package de.greenrobot.dao;

import de.greenrobot.dao.query.WhereCondition;

import java.util.Collection;

public class Property {

    public final int ordinal;
    public final Class<?> type;
    public final String name;
    public final boolean primaryKey;
    public final String columnName;

    public Property(int ordinal, Class<?> type, String name, boolean primaryKey, String columnName) {
        this.ordinal = ordinal;
        this.type = type;
        this.name = name;
        this.primaryKey = primaryKey;
        this.columnName = columnName;
    }

    public WhereCondition eq(Object value) {
        return new WhereCondition(this, "=?", value);
    }

    public WhereCondition notEq(Object value) {
        return new WhereCondition(this, "<>?", value);
    }

    public WhereCondition like(String value) {
        return new WhereCondition(this, " LIKE ?", value);
    }

    public WhereCondition gt(Object value) {
        return new WhereCondition(this, ">?", value);
    }

    public WhereCondition lt(Object value) {
        return new WhereCondition(this, "<?", value);
    }

    /**
     * Only the Collection overloads of in and notIn exist in this stub; greenDAO also takes the
     * values as varargs.
     */
    public WhereCondition in(Collection<?> values) {
        return inOrNotIn(" IN (", values.toArray());
    }

    public WhereCondition notIn(Collection<?> values) {
        return inOrNotIn(" NOT IN (", values.toArray());
    }

    private WhereCondition inOrNotIn(String op, Object[] values) {
        StringBuilder sb = new StringBuilder(op);
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return new WhereCondition(this, sb.append(')').toString(), values);
    }

    public WhereCondition isNull() {
        return new WhereCondition(this, " IS NULL");
    }

    public WhereCondition isNotNull() {
        return new WhereCondition(this, " IS NOT NULL");
    }
}
