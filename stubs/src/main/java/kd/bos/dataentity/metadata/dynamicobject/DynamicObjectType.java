// Stand-in for the host platform: the run-time type of a DynamicObject (main entity, entry or query row).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    protected String name;
    protected String alias;
    protected String dbRouteKey;
    protected LocaleString displayName;
    protected final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    protected ISimpleProperty primaryKey;
    protected DynamicObjectType parent;
    protected String parentColumn;
    protected String seqColumn;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String getDBRouteKey() {
        if (dbRouteKey == null && parent != null) {
            return parent.getDBRouteKey();
        }
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(ISimpleProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public IDataEntityProperty findProperty(String name) {
        return properties.get(name);
    }

    public void registerProperty(DynamicProperty property) {
        property.setParent(this);
        properties.add(property);
        if (property instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) property).isPrimaryKey()) {
            primaryKey = (DynamicSimpleProperty) property;
        }
    }

    /** Owning type of an entry type (null for a main type). */
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** Entry type: the column of its table holding the owner's primary key. */
    public String getParentColumn() {
        return parentColumn;
    }

    public void setParentColumn(String parentColumn) {
        this.parentColumn = parentColumn;
    }

    /** Entry type: the column of its row order. */
    public String getSeqColumn() {
        return seqColumn;
    }

    public void setSeqColumn(String seqColumn) {
        this.seqColumn = seqColumn;
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
