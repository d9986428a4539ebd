// Stand-in for greenDAO 2 (de.greenrobot.dao; its database flavour is served by no registry): one condition of a query,
// on a column, in SQL, or a group of conditions joined by OR.
package de.greenrobot.dao.query;

import de.greenrobot.dao.Property;

import java.util.Date;
import java.util.List;

public class WhereCondition {

    private final Property property;
    private final String op;
    private final Object[] values;
    private final WhereCondition[] orConditions;

    public WhereCondition(Property property, String op, Object... values) {
        this.property = property;
        this.op = op;
        this.values = values;
        this.orConditions = null;
    }

    WhereCondition(WhereCondition[] orConditions) {
        this.property = null;
        this.op = null;
        this.values = new Object[0];
        this.orConditions = orConditions;
    }

    void appendTo(StringBuilder sb, String alias) {
        if (orConditions != null) {
            sb.append('(');
            for (int i = 0; i < orConditions.length; i++) {
                if (i > 0) {
                    sb.append(" OR ");
                }
                orConditions[i].appendTo(sb, alias);
            }
            sb.append(')');
        } else {
            sb.append(alias).append(".\"").append(property.columnName).append('"').append(op);
        }
    }

    void appendValuesTo(List<Object> target) {
        if (orConditions != null) {
            for (WhereCondition condition : orConditions) {
                condition.appendValuesTo(target);
            }
        } else {
            for (Object value : values) {
                target.add(toSqlValue(value));
            }
        }
    }

    /** Booleans are stored as 1/0 and dates as milliseconds, as the DAOs bind them. */
    static Object toSqlValue(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        } else if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value;
    }

    /** A condition given as SQL, with "T" as the alias of the queried table. */
    public static class StringCondition extends WhereCondition {

        private final String sql;

        public StringCondition(String sql, Object... values) {
            super(null, null, values);
            this.sql = sql;
        }

        @Override
        void appendTo(StringBuilder sb, String alias) {
            sb.append(sql);
        }
    }

    static WhereCondition or(WhereCondition first, WhereCondition second, WhereCondition... more) {
        WhereCondition[] all = new WhereCondition[more.length + 2];
        all[0] = first;
        all[1] = second;
        System.arraycopy(more, 0, all, 2, more.length);
        return new WhereCondition(all);
    }
}
