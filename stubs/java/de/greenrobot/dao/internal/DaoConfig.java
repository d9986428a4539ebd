// Stand-in for greenDAO 2 (de.greenrobot.dao; its database flavour is served by no registry): the table, columns and
// identity scope of one DAO, read from the DAO class's TABLENAME and Properties.
package de.greenrobot.dao.internal;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.database.Database;
import de.greenrobot.dao.identityscope.IdentityScope;
import de.greenrobot.dao.identityscope.IdentityScopeType;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public final class DaoConfig implements Cloneable {

    public final Database db;
    public final String tablename;
    public final Property[] properties;
    public final String[] allColumns;
    public final Property pkProperty;
    private IdentityScope<?, ?> identityScope;

    public DaoConfig(Database db, Class<? extends AbstractDao<?, ?>> daoClass) {
        this.db = db;
        try {
            this.tablename = (String) daoClass.getField("TABLENAME").get(null);
            List<Property> list = new ArrayList<>();
            for (Field field : Class.forName(daoClass.getName() + "$Properties").getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == Property.class) {
                    list.add((Property) field.get(null));
                }
            }
            properties = new Property[list.size()];
            for (Property property : list) {
                properties[property.ordinal] = property;
            }
        } catch (Exception e) {
            throw new DaoException("Could not init DAOConfig", e);
        }
        allColumns = new String[properties.length];
        Property pk = null;
        for (Property property : properties) {
            allColumns[property.ordinal] = property.columnName;
            // When several properties are primary keys, this stub keeps the last one as
            // pkProperty; greenDAO sets pkProperty only when exactly one exists and leaves it null
            // otherwise.
            if (property.primaryKey) {
                pk = property;
            }
        }
        pkProperty = pk;
    }

    private DaoConfig(DaoConfig source) {
        db = source.db;
        tablename = source.tablename;
        properties = source.properties;
        allColumns = source.allColumns;
        pkProperty = source.pkProperty;
    }

    @Override
    public DaoConfig clone() {
        return new DaoConfig(this);
    }

    public void initIdentityScope(IdentityScopeType type) {
        identityScope = type == IdentityScopeType.Session ? new IdentityScope<Object, Object>() : null;
    }

    public IdentityScope<?, ?> getIdentityScope() {
        return identityScope;
    }
}
