// Stand-in for the host platform: turns an entity query (property paths, QFilters, order) into SQL over the entity's tables, joining referenced tables on their primary key and entry tables on their parent column.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public final class OrmQuery {
    /** Shared by a query and its sub-queries: table alias counter and the bound parameters in order. */
    static final class Ctx {
        int next;
        final List<Object> params = new ArrayList<>();
    }

    /** A resolved property path: its SQL expression and the kind of value it yields. */
    public static final class Resolved {
        public final String sql;
        public final String kind;
        public final DynamicProperty prop;

        Resolved(String sql, String kind, DynamicProperty prop) {
            this.sql = sql;
            this.kind = kind;
            this.prop = prop;
        }
    }

    /** One item of a select list: the path as written and its label. */
    public static final class Item {
        public final String path;
        public final String label;
        Resolved resolved;

        Item(String path, String label) {
            this.path = path;
            this.label = label;
        }
    }

    private final DynamicObjectType root;
    final Ctx ctx;
    final String alias;
    private final Map<String, String> joinAliases = new LinkedHashMap<>();
    private final List<String> joinSql = new ArrayList<>();
    private boolean entryJoined;

    public OrmQuery(DynamicObjectType root) {
        this(root, new Ctx());
    }

    OrmQuery(DynamicObjectType root, Ctx ctx) {
        this.root = root;
        this.ctx = ctx;
        this.alias = "A" + ctx.next++;
    }

    public static OrmQuery of(String entity) {
        return new OrmQuery(EntityMetadataCache.getDataEntityType(entity));
    }

    public DynamicObjectType getRoot() {
        return root;
    }

    public List<Object> getParams() {
        return ctx.params;
    }

    // ---- paths ----

    /** Resolves a property path; throws when the entity has no such property. */
    public Resolved resolve(String path) {
        Resolved r = tryResolve(path);
        if (r == null) {
            throw new IllegalArgumentException("Entity " + root.getName() + " has no field " + path);
        }
        return r;
    }

    /** Resolves a property path (names, or column names), null when it does not denote one. */
    public Resolved tryResolve(String path) {
        if (path == null || path.trim().isEmpty()) {
            return null;
        }
        String[] segs = path.trim().split("\\.");
        int i = 0;
        if (segs.length > 1 && segs[0].equalsIgnoreCase(root.getName()) && find(root, segs[0]) == null) {
            i = 1;
        }
        DynamicObjectType cur = root;
        String curAlias = alias;
        StringBuilder prefix = new StringBuilder();
        for (; i < segs.length; i++) {
            String s = segs[i];
            boolean last = i == segs.length - 1;
            DynamicProperty p = find(cur, s);
            if (p == null) {
                DynamicProperty ref = idSuffixRef(cur, s);
                if (ref != null && last) {
                    return refColumn(curAlias, ref);
                }
                return null;
            }
            prefix.append('.').append(p.getName().toLowerCase(Locale.ROOT));
            if (p.isEntry()) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                String ea = join(prefix.toString(), item.getAlias(), item.getParentColumn(),
                        curAlias + "." + cur.getPrimaryKey().getAlias());
                entryJoined = true;
                cur = item;
                curAlias = ea;
                if (last) {
                    DynamicProperty pk = (DynamicProperty) item.getPrimaryKey();
                    return new Resolved(ea + "." + pk.getAlias(), pk.getKind(), pk);
                }
                continue;
            }
            if (p.isReference()) {
                if (last) {
                    return refColumn(curAlias, p);
                }
                DynamicObjectType rt = EntityMetadataCache.findDataEntityType(((DynamicComplexProperty) p).getBaseEntityId());
                if (rt == null || rt.getAlias() == null) {
                    return null;
                }
                String next = segs[i + 1];
                if (i + 1 == segs.length - 1 && rt.getPrimaryKey().getName().equalsIgnoreCase(next)) {
                    return refColumn(curAlias, p);
                }
                String ra = join(prefix.toString(), rt.getAlias(), rt.getPrimaryKey().getAlias(), curAlias + "." + p.getAlias());
                cur = rt;
                curAlias = ra;
                continue;
            }
            if (!last || p.isDbIgnore()) {
                return null;
            }
            return new Resolved(curAlias + "." + p.getAlias(), p.getKind(), p);
        }
        return null;
    }

    private static Resolved refColumn(String tableAlias, DynamicProperty ref) {
        String kind = ((DynamicComplexProperty) ref).isLongRef() ? DynamicProperty.LONG : DynamicProperty.STRING;
        return new Resolved(tableAlias + "." + ref.getAlias(), kind, ref);
    }

    private static DynamicProperty find(DynamicObjectType t, String name) {
        IDataEntityProperty p = t.getProperties().get(name);
        if (p != null) {
            return (DynamicProperty) p;
        }
        for (IDataEntityProperty q : t.getProperties()) {
            DynamicProperty dp = (DynamicProperty) q;
            if (!dp.isEntry() && dp.getAlias() != null && dp.getAlias().equalsIgnoreCase(name)) {
                return dp;
            }
        }
        return null;
    }

    private static DynamicProperty idSuffixRef(DynamicObjectType t, String name) {
        if (name.length() > 3 && name.toLowerCase(Locale.ROOT).endsWith("_id")) {
            IDataEntityProperty p = t.getProperties().get(name.substring(0, name.length() - 3));
            if (p instanceof DynamicProperty && ((DynamicProperty) p).isReference()) {
                return (DynamicProperty) p;
            }
        }
        return null;
    }

    private String join(String key, String table, String column, String onExpr) {
        String a = joinAliases.get(key);
        if (a == null) {
            a = "A" + ctx.next++;
            joinAliases.put(key, a);
            joinSql.add(" LEFT JOIN " + table + " " + a + " ON " + a + "." + column + " = " + onExpr);
        }
        return a;
    }

    String fromClause() {
        StringBuilder sb = new StringBuilder(" FROM ").append(root.getAlias()).append(' ').append(alias);
        for (String j : joinSql) {
            sb.append(j);
        }
        return sb.toString();
    }

    // ---- select lists and statements ----

    /** Items of a select list "a, b.c, d alias, e as alias"; "*" or blank means every stored property. */
    public static List<Item> parseSelect(DynamicObjectType type, String fields) {
        List<Item> items = new ArrayList<>();
        if (fields == null || fields.trim().isEmpty() || "*".equals(fields.trim())) {
            for (IDataEntityProperty p : type.getProperties()) {
                DynamicProperty dp = (DynamicProperty) p;
                if (!dp.isEntry() && !dp.isDbIgnore()) {
                    items.add(new Item(dp.getName(), dp.getName()));
                }
            }
            return items;
        }
        for (String part : splitTop(fields)) {
            String f = part.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] tokens = f.split("\\s+");
            if (tokens.length == 3 && "as".equalsIgnoreCase(tokens[1])) {
                items.add(new Item(tokens[0], tokens[2]));
            } else if (tokens.length == 2) {
                items.add(new Item(tokens[0], tokens[1]));
            } else {
                items.add(new Item(f, f));
            }
        }
        return items;
    }

    private static List<String> splitTop(String s) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
            if (c == ',' && depth == 0) {
                parts.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        parts.add(sb.toString());
        return parts;
    }

    /** The WHERE condition of the filters (null entries skipped), "" when there is none. */
    public String where(QFilter[] filters) {
        if (filters == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (QFilter f : filters) {
            if (f == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            sb.append('(').append(f.toSql(this)).append(')');
        }
        return sb.toString();
    }

    /**
     * SELECT statement for the items (labels quoted as written), filters, order ("a, b desc") and top (<= 0: all).
     * Filters on entries of a query selecting no entry field give each main row once.
     */
    public String select(List<Item> items, QFilter[] filters, String orderBy, int top) {
        List<String> cols = new ArrayList<>();
        for (Item it : items) {
            it.resolved = resolve(it.path);
            cols.add(it.resolved.sql + " AS \"" + it.label.replace("\"", "") + "\"");
        }
        boolean entryInSelect = entryJoined;
        String where = where(filters);
        List<String> order = new ArrayList<>();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String part : splitTop(orderBy)) {
                String o = part.trim();
                if (o.isEmpty()) {
                    continue;
                }
                String[] t = o.split("\\s+");
                Resolved r = resolve(t[0]);
                String dir = t.length > 1 && "desc".equalsIgnoreCase(t[1]) ? " DESC" : "";
                order.add(r.sql + dir);
                if (!cols.contains(r.sql) && !containsExpr(items, r.sql)) {
                    cols.add(r.sql + " AS \"__order" + order.size() + "\"");
                }
            }
        }
        boolean distinct = entryJoined && !entryInSelect;
        StringBuilder sb = new StringBuilder("SELECT ");
        if (distinct) {
            sb.append("DISTINCT ");
        } else {
            // hidden order columns only needed for DISTINCT
            cols.removeIf(c -> c.contains(" AS \"__order"));
        }
        sb.append(String.join(", ", cols)).append(fromClause());
        if (!where.isEmpty()) {
            sb.append(" WHERE ").append(where);
        }
        if (!order.isEmpty()) {
            sb.append(" ORDER BY ").append(String.join(", ", order));
        }
        if (top > 0) {
            sb.append(" FETCH FIRST ").append(top).append(" ROWS ONLY");
        }
        return sb.toString();
    }

    private static boolean containsExpr(List<Item> items, String sql) {
        for (Item it : items) {
            if (it.resolved != null && it.resolved.sql.equals(sql)) {
                return true;
            }
        }
        return false;
    }

    // ---- values ----

    /** A filter value as bound to a parameter for a column of this kind. */
    static Object toParam(String kind, Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Character) {
            v = v.toString();
        }
        if (v instanceof LocaleString) {
            v = ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Enum) {
            v = ((Enum<?>) v).name();
        }
        if (DynamicProperty.BOOLEAN.equals(kind)) {
            if (v instanceof Boolean) {
                return (Boolean) v ? "1" : "0";
            }
            if (v instanceof String && ("true".equalsIgnoreCase((String) v) || "false".equalsIgnoreCase((String) v))) {
                return "true".equalsIgnoreCase((String) v) ? "1" : "0";
            }
        }
        if (v instanceof Date && !(v instanceof Timestamp) && !(v instanceof java.sql.Date)) {
            return new Timestamp(((Date) v).getTime());
        }
        return v;
    }

    /** The elements of a collection, array or single value. */
    static List<Object> flatten(Object v) {
        List<Object> list = new ArrayList<>();
        if (v == null) {
            return list;
        }
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v.getClass().isArray()) {
            int n = Array.getLength(v);
            for (int i = 0; i < n; i++) {
                list.add(Array.get(v, i));
            }
        } else {
            list.add(v);
        }
        return list;
    }

    /** A column value read from JDBC, converted to what a DynamicObject holds for this kind. */
    public static Object fromDb(String kind, Object v) throws SQLException {
        if (v instanceof Clob) {
            Clob c = (Clob) v;
            v = c.getSubString(1, (int) c.length());
        }
        if (v instanceof Blob) {
            Blob b = (Blob) v;
            v = b.getBytes(1, (int) b.length());
        }
        if (kind == null) {
            return v;
        }
        switch (kind) {
            case DynamicProperty.LONG:
                if (v instanceof Number) {
                    return ((Number) v).longValue();
                }
                if (v instanceof String && ((String) v).trim().matches("-?\\d+")) {
                    return Long.parseLong(((String) v).trim());
                }
                return v;
            case DynamicProperty.INT:
                return v instanceof Number ? ((Number) v).intValue() : v;
            case DynamicProperty.BOOLEAN:
                return DynamicObject.toBoolean(v);
            case DynamicProperty.DECIMAL:
                return v == null || v instanceof BigDecimal ? v : new BigDecimal(v.toString());
            case DynamicProperty.DATE:
                return v instanceof Date ? new Date(((Date) v).getTime()) : v;
            case DynamicProperty.STRING:
            case DynamicProperty.TEXT:
            case DynamicProperty.LOCALE:
                return v == null ? null : v.toString();
            default:
                return v;
        }
    }

    /** As fromDb, for values already read (no SQL error possible). */
    static Object fromDbQuiet(String kind, Object v) {
        try {
            return fromDb(kind, v);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Rows of a select over these items as DynamicObjects keyed by the item labels. */
    public DynamicObjectCollection readRows(ResultSet rs, List<Item> items) throws SQLException {
        DynamicObjectType qt = new DynamicObjectType(root.getName());
        qt.setAlias(root.getAlias());
        qt.setDBRouteKey(root.getDBRouteKey());
        for (Item it : items) {
            DynamicSimpleProperty p = new DynamicSimpleProperty(it.label, null, it.resolved.kind);
            if ("id".equalsIgnoreCase(it.label)) {
                p.setPrimaryKey(true);
            }
            qt.registerProperty(p);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(qt, null);
        while (rs.next()) {
            DynamicObject row = new DynamicObject(qt);
            for (int i = 0; i < items.size(); i++) {
                Item it = items.get(i);
                row.getValueMap().put(it.label, fromDb(it.resolved.kind, rs.getObject(i + 1)));
            }
            row.getDataEntityState().setFromDatabase(true);
            rows.add(row);
        }
        return rows;
    }

    static MainEntityType entityOf(String name) {
        return EntityMetadataCache.getDataEntityType(name);
    }
}
