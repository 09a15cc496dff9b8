// Stand-in for the host platform: base of the stand-in's property classes (name, column, value kind).
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    public static final String LONG = "long";
    public static final String INT = "int";
    public static final String STRING = "string";
    public static final String TEXT = "text";
    public static final String LOCALE = "localestring";
    public static final String BOOLEAN = "boolean";
    public static final String DATE = "date";
    public static final String DECIMAL = "decimal";
    public static final String BLOB = "blob";
    public static final String REF = "ref";
    public static final String PARENT = "parent";
    public static final String ENTRY = "entry";

    protected String name;
    protected String alias;
    protected String kind;
    protected LocaleString displayName;
    protected boolean dbIgnore;
    protected DynamicObjectType parent;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, String alias, String kind) {
        this.name = name;
        this.alias = alias;
        this.kind = kind;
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

    /** Value kind: one of the constants of this class. */
    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public boolean isDbIgnore() {
        return dbIgnore || alias == null || alias.isEmpty();
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public boolean isReference() {
        return REF.equals(kind) || PARENT.equals(kind);
    }

    public boolean isEntry() {
        return ENTRY.equals(kind);
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    /** Value a new data entity starts with. */
    public Object getDefaultValue() {
        if (kind == null) {
            return null;
        }
        switch (kind) {
            case LONG:
                return 0L;
            case INT:
                return 0;
            case BOOLEAN:
                return Boolean.FALSE;
            case DECIMAL:
                return BigDecimal.ZERO;
            case STRING:
            case TEXT:
            case LOCALE:
                return "";
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
