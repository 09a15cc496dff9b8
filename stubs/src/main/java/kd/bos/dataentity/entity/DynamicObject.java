// Stand-in for the host platform: a data entity holding its values by property name; dotted paths ("createorg.id", "entry.prop") go through references; query rows keep the selected field names as keys.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class DynamicObject extends DataEntityBase implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private transient Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            for (IDataEntityProperty p : type.getProperties()) {
                DynamicProperty dp = (DynamicProperty) p;
                if (dp.isEntry()) {
                    values.put(dp.getName(), new DynamicObjectCollection(
                            ((DynamicCollectionProperty) dp).getItemType(), this));
                } else {
                    values.put(dp.getName(), dp.getDefaultValue());
                }
            }
        }
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        if (type != null && type.getPrimaryKey() != null) {
            set(type.getPrimaryKey().getName(), pk);
        }
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public DataEntityState getDataEntityState() {
        return state;
    }

    @Override
    public Object getPkValue() {
        if (type != null && type.getPrimaryKey() != null) {
            return values.get(type.getPrimaryKey().getName());
        }
        return get("id");
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The values by key (property name, or selected field name for query rows). */
    public Map<String, Object> getValueMap() {
        return values;
    }

    public boolean containsProperty(String name) {
        return keyOf(name) != null;
    }

    private DynamicProperty prop(String name) {
        if (type == null || name == null) {
            return null;
        }
        return (DynamicProperty) type.getProperties().get(name);
    }

    private String keyOf(String name) {
        if (values.containsKey(name)) {
            return name;
        }
        DynamicProperty p = prop(name);
        if (p != null) {
            return p.getName();
        }
        for (String k : values.keySet()) {
            if (k.equalsIgnoreCase(name)) {
                return k;
            }
        }
        return null;
    }

    public Object get(String name) {
        if (name == null) {
            return null;
        }
        String key = keyOf(name);
        if (key != null) {
            Object v = values.get(key);
            if (v == null) {
                DynamicProperty p = prop(key);
                if (p != null && p.isEntry()) {
                    v = new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType(), this);
                    values.put(key, v);
                }
            }
            return v;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            return nested(get(name.substring(0, dot)), name.substring(dot + 1));
        }
        DynamicProperty ref = idSuffixRef(name);
        if (ref != null) {
            Object v = values.get(ref.getName());
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        }
        return null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    private static Object nested(Object v, String rest) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).get(rest);
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            return rows.isEmpty() ? null : rows.get(0).get(rest);
        }
        if (v != null && "id".equalsIgnoreCase(rest)) {
            return v;
        }
        return null;
    }

    private DynamicProperty idSuffixRef(String name) {
        if (name.length() > 3 && name.toLowerCase().endsWith("_id")) {
            DynamicProperty p = prop(name.substring(0, name.length() - 3));
            if (p != null && p.isReference()) {
                return p;
            }
        }
        return null;
    }

    public void set(String name, Object value) {
        DynamicProperty p = prop(name);
        if (p != null) {
            values.put(p.getName(), convertIn(p, value));
            return;
        }
        String key = keyOf(name);
        if (key != null) {
            values.put(key, value);
            return;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            DynamicProperty hp = prop(head);
            if (hp != null && hp.isReference() && rest.indexOf('.') < 0 && isPkName(hp, rest)) {
                set(head, value);
                return;
            }
            Object cur = get(head);
            if (cur instanceof DynamicObject) {
                ((DynamicObject) cur).set(rest, value);
                return;
            }
        }
        DynamicProperty ref = idSuffixRef(name);
        if (ref != null) {
            set(ref.getName(), value);
            return;
        }
        values.put(name, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    private static boolean isPkName(DynamicProperty refProp, String name) {
        DynamicObjectType rt = EntityMetadataCache.findDataEntityType(((DynamicComplexProperty) refProp).getBaseEntityId());
        String pk = rt == null || rt.getPrimaryKey() == null ? "id" : rt.getPrimaryKey().getName();
        return pk.equalsIgnoreCase(name);
    }

    private static Object convertIn(DynamicProperty p, Object value) {
        String kind = p.getKind();
        if (value == null || kind == null) {
            return value;
        }
        switch (kind) {
            case DynamicProperty.REF:
            case DynamicProperty.PARENT:
                return toReference((DynamicComplexProperty) p, value);
            case DynamicProperty.LONG:
                if (value instanceof Number) {
                    return ((Number) value).longValue();
                }
                if (value instanceof String && !((String) value).trim().isEmpty()
                        && ((String) value).trim().matches("-?\\d+")) {
                    return Long.parseLong(((String) value).trim());
                }
                return value;
            case DynamicProperty.INT:
                if (value instanceof Number) {
                    return ((Number) value).intValue();
                }
                if (value instanceof String && ((String) value).trim().matches("-?\\d+")) {
                    return Integer.parseInt(((String) value).trim());
                }
                return value;
            case DynamicProperty.BOOLEAN:
                return toBoolean(value);
            case DynamicProperty.DECIMAL:
                return value instanceof Number ? toDecimal(value) : value;
            case DynamicProperty.DATE:
                return value instanceof Date ? new Date(((Date) value).getTime()) : value;
            case DynamicProperty.STRING:
            case DynamicProperty.TEXT:
            case DynamicProperty.LOCALE:
                if (value instanceof LocaleString) {
                    return ((LocaleString) value).getLocaleValue();
                }
                return value instanceof String ? value : String.valueOf(value);
            default:
                return value;
        }
    }

    private static Object toReference(DynamicComplexProperty p, Object value) {
        if (value instanceof DynamicObject) {
            return value;
        }
        if (value instanceof Number && ((Number) value).longValue() == 0L) {
            return null;
        }
        if (value instanceof String && ((String) value).trim().isEmpty()) {
            return null;
        }
        DynamicObjectType rt = EntityMetadataCache.findDataEntityType(p.getBaseEntityId());
        if (rt == null) {
            return value;
        }
        DynamicObject ref = new DynamicObject(rt);
        if (rt.getPrimaryKey() != null) {
            ref.set(rt.getPrimaryKey().getName(), value);
        }
        return ref;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : toDecimal(v);
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof Date ? (Date) v : null;
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return new LocaleString(v == null ? null : v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return 0L;
        }
        return new BigDecimal(s).longValue();
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    private static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
