// Stand-in for the host platform: entity types read from the classpath metadata files (metadata/<name>.json) or registered at run time from a JSON string; cached by entity name.
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public final class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();
    private static final Set<String> MISSING = ConcurrentHashMap.newKeySet();

    private EntityMetadataCache() {
    }

    /** The entity type of this name; throws KDException(metaNotFound) when it has no metadata. */
    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = findDataEntityType(name);
        if (type == null) {
            throw new KDException(BosErrorCode.metaNotFound, name);
        }
        return type;
    }

    /** The entity type of this name, null when it has no metadata. */
    public static MainEntityType findDataEntityType(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        MainEntityType type = CACHE.get(name);
        if (type != null) {
            return type;
        }
        for (MainEntityType t : CACHE.values()) {
            if (t.getName().equalsIgnoreCase(name)) {
                return t;
            }
        }
        if (MISSING.contains(name)) {
            return null;
        }
        String json = readResource("metadata/" + name + ".json");
        if (json == null) {
            json = readResource("metadata/" + name.toLowerCase() + ".json");
        }
        if (json == null) {
            MISSING.add(name);
            return null;
        }
        type = parse(json);
        MainEntityType old = CACHE.putIfAbsent(type.getName(), type);
        return old != null ? old : type;
    }

    public static String getBizAppNumber(String name) {
        return getDataEntityType(name).getBizAppNumber();
    }

    /**
     * Registers an entity described by a JSON metadata string (same format as the metadata files), replacing
     * any type of that name, and creates its tables (and registry rows) in the database. For entities that a
     * data file describes at run time.
     */
    public static MainEntityType register(String json) {
        MainEntityType type = parse(json);
        CACHE.put(type.getName(), type);
        MISSING.remove(type.getName());
        EntitySchema.createTables(type);
        EntitySchema.writeRegistry(type);
        return type;
    }

    /** Names listed by the host's metadata/host-index.txt and the module's metadata/index.txt. */
    public static List<String> getIndexedNames() {
        Set<String> names = new LinkedHashSet<>();
        List<String> indexes = new ArrayList<>(readResources("metadata/host-index.txt"));
        indexes.addAll(readResources("metadata/index.txt"));
        for (String text : indexes) {
            for (String line : text.split("\\r?\\n")) {
                String n = line.trim();
                if (!n.isEmpty() && !n.startsWith("#")) {
                    names.add(n);
                }
            }
        }
        return new ArrayList<>(names);
    }

    /** Every entity type known: the indexed ones and those registered at run time. */
    public static List<MainEntityType> getAllDataEntityTypes() {
        for (String n : getIndexedNames()) {
            findDataEntityType(n);
        }
        return new ArrayList<>(CACHE.values());
    }

    static String readResource(String path) {
        ClassLoader cl = classLoader();
        try (InputStream in = cl.getResourceAsStream(path)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
    }

    static List<String> readResources(String path) {
        List<String> result = new ArrayList<>();
        try {
            Enumeration<URL> urls = classLoader().getResources(path);
            Set<String> seen = new LinkedHashSet<>();
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if (!seen.add(url.toString())) {
                    continue;
                }
                try (BufferedReader r = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = r.readLine()) != null) {
                        sb.append(line).append('\n');
                    }
                    result.add(sb.toString());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
        return result;
    }

    private static ClassLoader classLoader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : EntityMetadataCache.class.getClassLoader();
    }

    // ---- parsing ----

    static MainEntityType parse(String json) {
        JSONObject o = JSON.parseObject(json);
        String name = o.getString("name");
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("metadata without a name: " + json);
        }
        String kind = o.getString("kind") == null ? "plain" : o.getString("kind");
        MainEntityType t;
        switch (kind) {
            case "base":
            case "tree":
                BasedataEntityType bt = new BasedataEntityType(name);
                if (o.containsKey("masteridType")) {
                    bt.setMasteridType(o.getIntValue("masteridType"));
                }
                t = bt;
                break;
            case "bill":
                t = new BillEntityType(name);
                break;
            default:
                t = new MainEntityType(name);
        }
        t.setEntityKind(kind);
        t.setAlias(o.getString("table"));
        t.setDBRouteKey(o.getString("dbRoute") == null ? "base" : o.getString("dbRoute"));
        t.setAppId(o.getString("appId"));
        t.setBizAppNumber(o.getString("appNumber"));
        t.setCloudId(o.getString("cloudId"));
        t.setInheritPath(o.getString("inheritPath"));
        t.setDesignId(o.getString("id"));
        t.setTemplate(o.getBooleanValue("isTemplate"));
        if (o.getString("displayName") != null) {
            t.setDisplayName(new LocaleString(o.getString("displayName")));
        }
        addProperties(t, o.getJSONArray("properties"), name);
        if (t.isBaseData()) {
            addIfMissing(t, new DynamicSimpleProperty("bitindex", "FBITINDEX", DynamicProperty.INT));
            addIfMissing(t, new DynamicSimpleProperty("srcindex", "FSOURCEBITINDEX", DynamicProperty.INT));
            addIfMissing(t, new LongProp("sourcedata", "FSOURCEDATAID"));
            addIfMissing(t, new BasedataProp("srccreateorg", "FSRCCREATEORGID", DynamicProperty.REF, "bos_org"));
        }
        if (t.getPrimaryKey() == null) {
            throw new IllegalArgumentException("metadata of " + name + " has no property named id");
        }
        addEntries(t, o.getJSONArray("entries"), name);
        if (t instanceof BillEntityType) {
            String status = o.getString("billStatus");
            if (status == null) {
                status = t.getProperty("status") != null ? "status"
                        : t.getProperty("billstatus") != null ? "billstatus" : "";
            }
            ((BillEntityType) t).setBillStatus(status);
        }
        return t;
    }

    private static void addIfMissing(DynamicObjectType t, DynamicProperty p) {
        if (t.getProperty(p.getName()) == null) {
            t.registerProperty(p);
        }
    }

    private static void addProperties(DynamicObjectType t, JSONArray props, String self) {
        if (props == null) {
            return;
        }
        for (int i = 0; i < props.size(); i++) {
            t.registerProperty(parseProperty(props.getJSONObject(i), self));
        }
    }

    private static DynamicProperty parseProperty(JSONObject p, String self) {
        String name = p.getString("name");
        String column = p.getString("column");
        String type = p.getString("type") == null ? DynamicProperty.STRING : p.getString("type").toLowerCase();
        String entity = p.getString("entity");
        if (entity == null || "<self>".equals(entity)) {
            entity = self;
        }
        boolean pk = "id".equals(name) || p.getBooleanValue("pk");
        DynamicProperty prop;
        switch (type) {
            case DynamicProperty.LONG:
                prop = new LongProp(name, column);
                break;
            case DynamicProperty.STRING:
            case DynamicProperty.TEXT:
                prop = new VarcharProp(name, column, type);
                break;
            case DynamicProperty.LOCALE:
                prop = new DynamicLocaleProperty(name, column);
                break;
            case DynamicProperty.REF:
                prop = new BasedataProp(name, column, DynamicProperty.REF, entity);
                break;
            case DynamicProperty.PARENT:
                ParentBasedataProp parent = new ParentBasedataProp(name, column, entity);
                if (p.getString("longNumberDLM") != null) {
                    parent.setLongNumberDLM(p.getString("longNumberDLM"));
                }
                prop = parent;
                break;
            case DynamicProperty.INT:
            case DynamicProperty.BOOLEAN:
            case DynamicProperty.DATE:
            case DynamicProperty.DECIMAL:
            case DynamicProperty.BLOB:
                prop = new DynamicSimpleProperty(name, column, type);
                break;
            default:
                throw new IllegalArgumentException("unknown property type " + type + " of " + name);
        }
        if (pk && prop instanceof DynamicSimpleProperty) {
            ((DynamicSimpleProperty) prop).setPrimaryKey(true);
        }
        prop.setDbIgnore(p.getBooleanValue("dbIgnore"));
        if (p.getString("displayName") != null) {
            prop.setDisplayName(new LocaleString(p.getString("displayName")));
        }
        return prop;
    }

    private static void addEntries(DynamicObjectType owner, JSONArray entries, String self) {
        if (entries == null) {
            return;
        }
        for (int i = 0; i < entries.size(); i++) {
            JSONObject e = entries.getJSONObject(i);
            String name = e.getString("name");
            DynamicObjectType item = new DynamicObjectType(name);
            item.setAlias(e.getString("table"));
            item.setParent(owner);
            String pkCol = e.getString("pk") == null ? "FEntryID" : e.getString("pk");
            String ownerPk = owner.getPrimaryKey() == null ? "FID" : owner.getPrimaryKey().getAlias();
            item.setParentColumn(e.getString("parent") == null ? ownerPk : e.getString("parent"));
            item.setSeqColumn(e.getString("seq") == null ? "FSeq" : e.getString("seq"));
            JSONArray props = e.getJSONArray("properties");
            boolean hasPk = false;
            if (props != null) {
                for (int j = 0; j < props.size(); j++) {
                    JSONObject p = props.getJSONObject(j);
                    if ("id".equals(p.getString("name"))) {
                        hasPk = true;
                    }
                }
            }
            if (!hasPk) {
                LongProp id = new LongProp("id", pkCol);
                id.setPrimaryKey(true);
                item.registerProperty(id);
            }
            addProperties(item, props, self);
            if (item.getProperty("seq") == null) {
                item.registerProperty(new DynamicSimpleProperty("seq", item.getSeqColumn(), DynamicProperty.INT));
            }
            addEntries(item, e.getJSONArray("entries"), self);
            EntryProp entryProp = new EntryProp(name, item);
            if (e.getString("displayName") != null) {
                entryProp.setDisplayName(new LocaleString(e.getString("displayName")));
            }
            owner.registerProperty(entryProp);
        }
    }
}
