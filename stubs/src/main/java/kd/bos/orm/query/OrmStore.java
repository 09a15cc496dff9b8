// Stand-in for the host platform: loads, saves and deletes whole data entities (main row, entry rows, referenced objects) on the entity's tables.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;

public final class OrmStore {
    private static final int CHUNK = 500;
    /** Levels of references loaded with an object: its references, with their own references as ids only. */
    private static final int REF_DEPTH = 1;

    private OrmStore() {
    }

    private static DBRoute route(DynamicObjectType t) {
        return DBRoute.of(t.getDBRouteKey() == null ? "base" : t.getDBRouteKey());
    }

    private static DynamicProperty pk(DynamicObjectType t) {
        return (DynamicProperty) t.getPrimaryKey();
    }

    // ---- query helpers ----

    /** Rows of a query as DynamicObjects keyed by the selected field names. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        OrmQuery q = OrmQuery.of(entity);
        List<OrmQuery.Item> items = OrmQuery.parseSelect(q.getRoot(), fields);
        String sql = q.select(items, filters, orderBy, top);
        return DB.query(route(q.getRoot()), sql, q.getParams().toArray(), rs -> q.readRows(rs, items));
    }

    /** Primary keys of the rows matching the filters, in order. */
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        OrmQuery q = OrmQuery.of(entity);
        String pkName = q.getRoot().getPrimaryKey().getName();
        List<OrmQuery.Item> items = OrmQuery.parseSelect(q.getRoot(), pkName);
        String sql = q.select(items, filters, orderBy, top);
        String kind = pk(q.getRoot()).getKind();
        return DB.query(route(q.getRoot()), sql, q.getParams().toArray(), rs -> {
            List<Object> pks = new ArrayList<>();
            Set<Object> seen = new LinkedHashSet<>();
            while (rs.next()) {
                Object v = OrmQuery.fromDb(kind, rs.getObject(1));
                if (seen.add(v)) {
                    pks.add(v);
                }
            }
            return pks;
        });
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !queryPrimaryKeys(entity, filters, null, 1).isEmpty();
    }

    // ---- load ----

    /** Whole objects (with entries and referenced objects) of these primary keys, in the order given. */
    public static DynamicObject[] load(DynamicObjectType type, Collection<?> pks) {
        List<DynamicObject> list = load(type, pks, REF_DEPTH, true);
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        return load(type, queryPrimaryKeys(entity, filters, orderBy, top));
    }

    private static List<DynamicObject> load(DynamicObjectType type, Collection<?> pkValues, int depth, boolean entries) {
        List<Object> pks = new ArrayList<>();
        for (Object pk : pkValues) {
            Object v = normalizePk(type, pk);
            if (v != null && !pks.contains(v)) {
                pks.add(v);
            }
        }
        if (pks.isEmpty() || type.getAlias() == null) {
            return new ArrayList<>();
        }
        String pkCol = pk(type).getAlias();
        Map<Object, DynamicObject> byPk = new HashMap<>();
        List<RefSlot> refs = new ArrayList<>();
        for (List<Object> chunk : chunks(pks)) {
            String sql = "SELECT * FROM " + type.getAlias() + " WHERE " + pkCol + " IN (" + marks(chunk.size()) + ")";
            for (Map<String, Object> row : rows(route(type), sql, chunk.toArray())) {
                DynamicObject o = read(type, row, refs);
                byPk.put(normalizePk(type, o.getPkValue()), o);
            }
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = byPk.get(pk);
            if (o != null) {
                result.add(o);
            }
        }
        if (entries) {
            loadEntries(type, result, refs);
        }
        resolveRefs(refs, depth);
        return result;
    }

    private static Object normalizePk(DynamicObjectType type, Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk == null) {
            return null;
        }
        String kind = pk(type).getKind();
        if (DynamicProperty.LONG.equals(kind)) {
            return DynamicObject.toLong(pk);
        }
        return pk.toString();
    }

    private static final class RefSlot {
        final DynamicObject holder;
        final DynamicComplexProperty prop;
        final Object id;

        RefSlot(DynamicObject holder, DynamicComplexProperty prop, Object id) {
            this.holder = holder;
            this.prop = prop;
            this.id = id;
        }
    }

    private static DynamicObject read(DynamicObjectType type, Map<String, Object> row, List<RefSlot> refs) {
        DynamicObject o = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.isEntry() || dp.isDbIgnore() || !row.containsKey(dp.getAlias())) {
                continue;
            }
            Object v = row.get(dp.getAlias());
            if (dp.isReference()) {
                DynamicComplexProperty rp = (DynamicComplexProperty) dp;
                Object id = OrmQuery.fromDbQuiet(rp.isLongRef() ? DynamicProperty.LONG : DynamicProperty.STRING, v);
                boolean empty = id == null || (id instanceof Long && (Long) id == 0L) || id.toString().trim().isEmpty();
                if (empty) {
                    o.getValueMap().put(dp.getName(), null);
                } else {
                    DynamicObjectType rt = EntityMetadataCache.findDataEntityType(rp.getBaseEntityId());
                    if (rt == null) {
                        o.getValueMap().put(dp.getName(), id);
                    } else {
                        o.getValueMap().put(dp.getName(), new DynamicObject(rt, id));
                        refs.add(new RefSlot(o, rp, id));
                    }
                }
            } else {
                o.getValueMap().put(dp.getName(), OrmQuery.fromDbQuiet(dp.getKind(), v));
            }
        }
        o.getDataEntityState().setFromDatabase(true);
        return o;
    }

    private static void loadEntries(DynamicObjectType type, List<DynamicObject> owners, List<RefSlot> refs) {
        if (owners.isEmpty()) {
            return;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty) || !((DynamicProperty) p).isEntry()) {
                continue;
            }
            DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
            Map<Object, DynamicObject> ownerByPk = new LinkedHashMap<>();
            for (DynamicObject owner : owners) {
                ownerByPk.put(normalizePk(type, owner.getPkValue()), owner);
                owner.getValueMap().put(p.getName(), new DynamicObjectCollection(item, owner));
            }
            List<DynamicObject> allRows = new ArrayList<>();
            boolean longParent = DynamicProperty.LONG.equals(pk(type).getKind());
            for (List<Object> chunk : chunks(new ArrayList<>(ownerByPk.keySet()))) {
                String sql = "SELECT * FROM " + item.getAlias() + " WHERE " + item.getParentColumn() + " IN ("
                        + marks(chunk.size()) + ") ORDER BY " + item.getParentColumn() + ", " + item.getSeqColumn();
                for (Map<String, Object> row : rows(route(item), sql, chunk.toArray())) {
                    Object parentValue = row.get(item.getParentColumn());
                    Object key = longParent ? (Object) DynamicObject.toLong(parentValue) : String.valueOf(parentValue);
                    DynamicObject owner = ownerByPk.get(key);
                    if (owner == null) {
                        continue;
                    }
                    DynamicObject r = read(item, row, refs);
                    owner.getDynamicObjectCollection(p.getName()).add(r);
                    allRows.add(r);
                }
            }
            loadEntries(item, allRows, refs);
        }
    }

    private static void resolveRefs(List<RefSlot> refs, int depth) {
        if (depth <= 0 || refs.isEmpty()) {
            return;
        }
        Map<String, Set<Object>> idsByEntity = new LinkedHashMap<>();
        for (RefSlot s : refs) {
            idsByEntity.computeIfAbsent(s.prop.getBaseEntityId(), k -> new LinkedHashSet<>()).add(s.id);
        }
        Map<String, Map<Object, DynamicObject>> loaded = new HashMap<>();
        for (Map.Entry<String, Set<Object>> e : idsByEntity.entrySet()) {
            DynamicObjectType rt = EntityMetadataCache.findDataEntityType(e.getKey());
            Map<Object, DynamicObject> m = new HashMap<>();
            for (DynamicObject o : load(rt, e.getValue(), depth - 1, false)) {
                m.put(normalizePk(rt, o.getPkValue()), o);
            }
            loaded.put(e.getKey(), m);
        }
        for (RefSlot s : refs) {
            DynamicObject o = loaded.get(s.prop.getBaseEntityId()).get(s.id);
            if (o != null) {
                s.holder.getValueMap().put(s.prop.getName(), o);
            }
        }
    }

    // ---- save ----

    /** Inserts new objects (new ids when the id is empty) or updates existing ones, with their entry rows. */
    public static Object[] save(DynamicObject[] objects) {
        if (objects == null || objects.length == 0) {
            return new Object[0];
        }
        TXHandle tx = TX.required("orm.save");
        try {
            for (DynamicObject o : objects) {
                if (o != null) {
                    saveOne(o);
                }
            }
        } catch (RuntimeException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
        return objects;
    }

    private static void saveOne(DynamicObject o) {
        DynamicObjectType type = o.getDataEntityType();
        if (type == null || type.getAlias() == null || type.getPrimaryKey() == null) {
            throw new IllegalArgumentException("cannot save an object without an entity table: " + o);
        }
        DynamicProperty pk = pk(type);
        Object pkValue = o.getPkValue();
        boolean exists = false;
        if (isEmptyPk(pkValue)) {
            pkValue = newId(pk);
            o.getValueMap().put(pk.getName(), pkValue);
        } else {
            pkValue = normalizePk(type, pkValue);
            o.getValueMap().put(pk.getName(), pkValue);
            exists = DB.query(route(type), "SELECT 1 FROM " + type.getAlias() + " WHERE " + pk.getAlias() + " = ?",
                    new Object[] {pkValue}, ResultSet::next);
        }
        List<String> cols = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        columns(type, o, cols, values);
        if (exists) {
            if (!cols.isEmpty()) {
                StringBuilder sb = new StringBuilder("UPDATE ").append(type.getAlias()).append(" SET ");
                for (int i = 0; i < cols.size(); i++) {
                    sb.append(i == 0 ? "" : ", ").append(cols.get(i)).append(" = ?");
                }
                sb.append(" WHERE ").append(pk.getAlias()).append(" = ?");
                values.add(pkValue);
                DB.execute(route(type), sb.toString(), values.toArray());
            }
            deleteEntries(type, List.of(pkValue));
        } else {
            cols.add(0, pk.getAlias());
            values.add(0, pkValue);
            insert(type, cols, values);
        }
        saveEntries(type, o, pkValue);
        o.getDataEntityState().setFromDatabase(true);
    }

    private static void insert(DynamicObjectType type, List<String> cols, List<Object> values) {
        DB.execute(route(type), "INSERT INTO " + type.getAlias() + " (" + String.join(", ", cols) + ") VALUES ("
                + marks(cols.size()) + ")", values.toArray());
    }

    private static void columns(DynamicObjectType type, DynamicObject o, List<String> cols, List<Object> values) {
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.isEntry() || dp.isDbIgnore() || dp == type.getPrimaryKey()
                    || dp.getAlias().equalsIgnoreCase(type.getParentColumn())) {
                continue;
            }
            cols.add(dp.getAlias());
            values.add(toDb(dp, o.getValueMap().get(dp.getName())));
        }
    }

    private static void saveEntries(DynamicObjectType type, DynamicObject owner, Object ownerPk) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (!((DynamicProperty) p).isEntry()) {
                continue;
            }
            DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
            Object v = owner.getValueMap().get(p.getName());
            if (!(v instanceof DynamicObjectCollection)) {
                continue;
            }
            int seq = 0;
            for (DynamicObject row : (DynamicObjectCollection) v) {
                DynamicProperty rowPk = pk(item);
                Object rowPkValue = row.getPkValue();
                if (isEmptyPk(rowPkValue)) {
                    rowPkValue = newId(rowPk);
                }
                row.getValueMap().put(rowPk.getName(), normalizePk(item, rowPkValue));
                row.set("seq", ++seq);
                List<String> cols = new ArrayList<>();
                List<Object> values = new ArrayList<>();
                cols.add(rowPk.getAlias());
                values.add(row.getPkValue());
                cols.add(item.getParentColumn());
                values.add(ownerPk);
                columns(item, row, cols, values);
                insert(item, cols, values);
                saveEntries(item, row, row.getPkValue());
                row.getDataEntityState().setFromDatabase(true);
            }
        }
    }

    private static boolean isEmptyPk(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        return pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L)
                || pk.toString().trim().isEmpty() || "0".equals(pk.toString().trim());
    }

    private static Object newId(DynamicProperty pk) {
        long id = DB.genGlobalLongId();
        return DynamicProperty.LONG.equals(pk.getKind()) ? (Object) id : String.valueOf(id);
    }

    /** A property value as stored in its column. */
    static Object toDb(DynamicProperty p, Object v) {
        if (v instanceof LocaleString) {
            v = ((LocaleString) v).getLocaleValue();
        }
        switch (p.getKind()) {
            case DynamicProperty.BOOLEAN:
                return DynamicObject.toBoolean(v) ? "1" : "0";
            case DynamicProperty.LONG:
                return DynamicObject.toLong(v);
            case DynamicProperty.INT:
                return (int) DynamicObject.toLong(v);
            case DynamicProperty.DECIMAL:
                return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString().trim().isEmpty() ? "0" : v.toString());
            case DynamicProperty.DATE:
                return v instanceof Date ? new Timestamp(((Date) v).getTime()) : null;
            case DynamicProperty.REF:
            case DynamicProperty.PARENT: {
                Object id = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
                if (((DynamicComplexProperty) p).isLongRef()) {
                    return DynamicObject.toLong(id);
                }
                return id == null ? null : id.toString();
            }
            case DynamicProperty.BLOB:
                return v;
            default:
                return v == null ? null : v.toString();
        }
    }

    // ---- delete ----

    /** Deletes the objects of these primary keys with their entry rows; returns the number of main rows. */
    public static int delete(DynamicObjectType type, Collection<?> pkValues) {
        List<Object> pks = new ArrayList<>();
        for (Object pk : pkValues) {
            Object v = normalizePk(type, pk);
            if (v != null) {
                pks.add(v);
            }
        }
        if (pks.isEmpty()) {
            return 0;
        }
        TXHandle tx = TX.required("orm.delete");
        try {
            int count = 0;
            deleteEntries(type, pks);
            for (List<Object> chunk : chunks(pks)) {
                count += DB.query(route(type), "SELECT COUNT(1) FROM " + type.getAlias() + " WHERE "
                        + pk(type).getAlias() + " IN (" + marks(chunk.size()) + ")", chunk.toArray(),
                        rs -> rs.next() ? rs.getInt(1) : 0);
                DB.execute(route(type), "DELETE FROM " + type.getAlias() + " WHERE " + pk(type).getAlias() + " IN ("
                        + marks(chunk.size()) + ")", chunk.toArray());
            }
            return count;
        } catch (RuntimeException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
    }

    private static void deleteEntries(DynamicObjectType type, List<Object> ownerPks) {
        if (ownerPks.isEmpty()) {
            return;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (!((DynamicProperty) p).isEntry()) {
                continue;
            }
            DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
            boolean hasSub = item.getProperties().stream().anyMatch(q -> ((DynamicProperty) q).isEntry());
            for (List<Object> chunk : chunks(ownerPks)) {
                String where = " WHERE " + item.getParentColumn() + " IN (" + marks(chunk.size()) + ")";
                if (hasSub) {
                    List<Object> rowPks = DB.query(route(item), "SELECT " + pk(item).getAlias() + " FROM "
                            + item.getAlias() + where, chunk.toArray(), rs -> {
                                List<Object> l = new ArrayList<>();
                                while (rs.next()) {
                                    l.add(rs.getObject(1));
                                }
                                return l;
                            });
                    deleteEntries(item, rowPks);
                }
                DB.execute(route(item), "DELETE FROM " + item.getAlias() + where, chunk.toArray());
            }
        }
    }

    // ---- JDBC helpers ----

    private static List<Map<String, Object>> rows(DBRoute route, String sql, Object[] params) {
        return DB.query(route, sql, params, rs -> {
            List<Map<String, Object>> list = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i), OrmQuery.fromDb(null, rs.getObject(i)));
                }
                list.add(row);
            }
            return list;
        });
    }

    private static List<List<Object>> chunks(List<Object> values) {
        List<List<Object>> result = new ArrayList<>();
        for (int i = 0; i < values.size(); i += CHUNK) {
            result.add(values.subList(i, Math.min(values.size(), i + CHUNK)));
        }
        return result;
    }

    private static String marks(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ", ?");
        }
        return sb.toString();
    }
}
