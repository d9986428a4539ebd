// Stand-in for greenDAO 2 (de.greenrobot.dao; its database flavour is served by no registry): a table joined into a
// QueryBuilder, with conditions on the joined table's columns.
package de.greenrobot.dao.query;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;

import java.util.ArrayList;
import java.util.List;

public class Join<SRC, DST> {

    final String alias;
    final Property sourceProperty;
    final AbstractDao<DST, ?> destinationDao;
    final Property destinationProperty;
    final List<WhereCondition> conditions = new ArrayList<>();

    Join(String alias, Property sourceProperty, AbstractDao<DST, ?> destinationDao, Property destinationProperty) {
        this.alias = alias;
        this.sourceProperty = sourceProperty;
        this.destinationDao = destinationDao;
        this.destinationProperty = destinationProperty;
    }

    public Join<SRC, DST> where(WhereCondition condition, WhereCondition... more) {
        conditions.add(condition);
        for (WhereCondition c : more) {
            conditions.add(c);
        }
        return this;
    }

    public Join<SRC, DST> whereOr(WhereCondition first, WhereCondition second, WhereCondition... more) {
        conditions.add(WhereCondition.or(first, second, more));
        return this;
    }
}
