// Stand-in for the host platform: creates the tables of every entity's metadata (as the platform does when it deploys metadata), the old-model use-range tables of base data, runs the metadata/schema.sql files and keeps the metadata registry rows (T_META_ENTITYOBJECT, t_meta_entitydesign, t_meta_bizapp) in step.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class EntitySchema {
    private static volatile boolean installed;

    private EntitySchema() {
    }

    /** Creates the tables of every indexed entity and runs metadata/host-schema.sql and metadata/schema.sql. */
    public static synchronized void install() {
        if (installed) {
            return;
        }
        installed = true;
        List<MainEntityType> types = new ArrayList<>();
        for (String name : EntityMetadataCache.getIndexedNames()) {
            types.add(EntityMetadataCache.getDataEntityType(name));
        }
        for (MainEntityType t : types) {
            createTables(t);
        }
        List<String> scripts = new ArrayList<>(EntityMetadataCache.readResources("metadata/host-schema.sql"));
        scripts.addAll(EntityMetadataCache.readResources("metadata/schema.sql"));
        for (String script : scripts) {
            for (String stmt : splitStatements(script)) {
                DB.execute(DBRoute.of("base"), stmt);
            }
        }
        for (MainEntityType t : types) {
            writeRegistry(t);
        }
    }

    /** Creates (or completes) the main table, the entry tables and, for base data, the use-range tables. */
    public static void createTables(MainEntityType type) {
        if (type.getAlias() == null || type.getAlias().isEmpty()) {
            return;
        }
        DBRoute route = DBRoute.of(type.getDBRouteKey());
        createTable(route, type, null);
        if (type.isBaseData()) {
            String a = type.getAlias();
            DB.execute(route, "CREATE TABLE IF NOT EXISTS " + a + "_U (FDataID BIGINT NOT NULL, FCreateOrgID BIGINT NULL,"
                    + " FUseOrgID BIGINT NOT NULL, PRIMARY KEY (FDataID, FUseOrgID))");
            DB.execute(route, "CREATE TABLE IF NOT EXISTS " + a + "UseReg (FUseOrgID BIGINT NOT NULL, FDataID BIGINT NOT NULL,"
                    + " FCreateOrgID BIGINT DEFAULT 0, FAdminOrgID BIGINT DEFAULT 0, FCtrlStrategy VARCHAR(10),"
                    + " FIsAssign CHAR(1) DEFAULT '0', FAssignOrgID BIGINT DEFAULT 0, FMASTERID BIGINT DEFAULT 0,"
                    + " PRIMARY KEY (FDataID, FUseOrgID))");
            DB.execute(route, "CREATE TABLE IF NOT EXISTS " + a + "Exc (FDataID BIGINT NOT NULL,"
                    + " FNewDataID BIGINT DEFAULT 0 NOT NULL, FCreateOrgID BIGINT DEFAULT 0, FUseOrgID BIGINT NOT NULL,"
                    + " PRIMARY KEY (FDataID, FUseOrgID))");
        }
    }

    private static void createTable(DBRoute route, DynamicObjectType type, DynamicObjectType owner) {
        String table = type.getAlias();
        DynamicProperty pk = (DynamicProperty) type.getPrimaryKey();
        DB.execute(route, "CREATE TABLE IF NOT EXISTS " + table + " (" + pk.getAlias() + " " + pkType(pk)
                + " NOT NULL, PRIMARY KEY (" + pk.getAlias() + "))");
        if (owner != null) {
            DynamicProperty ownerPk = (DynamicProperty) owner.getPrimaryKey();
            String parentType = isText(ownerPk) ? "VARCHAR(100)" : "BIGINT DEFAULT 0";
            addColumn(route, table, type.getParentColumn(), parentType);
            DB.execute(route, "CREATE INDEX IF NOT EXISTS IDX_" + table + "_PARENT ON " + table + " ("
                    + type.getParentColumn() + ")");
        }
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.isEntry()) {
                createTable(route, ((DynamicCollectionProperty) dp).getItemType(), type);
            } else if (dp != pk && !dp.isDbIgnore()) {
                addColumn(route, table, dp.getAlias(), columnType(dp));
            }
        }
    }

    private static void addColumn(DBRoute route, String table, String column, String sqlType) {
        DB.execute(route, "ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column + " " + sqlType);
    }

    private static boolean isText(DynamicProperty p) {
        return DynamicProperty.STRING.equals(p.getKind()) || DynamicProperty.TEXT.equals(p.getKind());
    }

    private static String pkType(DynamicProperty pk) {
        return isText(pk) ? "VARCHAR(100)" : "BIGINT";
    }

    /** SQL type of a property's column. */
    public static String columnType(DynamicProperty p) {
        switch (p.getKind()) {
            case DynamicProperty.LONG:
                return "BIGINT DEFAULT 0";
            case DynamicProperty.INT:
                return "INT DEFAULT 0";
            case DynamicProperty.BOOLEAN:
                return "CHAR(1) DEFAULT '0'";
            case DynamicProperty.DATE:
                return "TIMESTAMP";
            case DynamicProperty.DECIMAL:
                return "DECIMAL(28,10) DEFAULT 0";
            case DynamicProperty.BLOB:
                return "BLOB";
            case DynamicProperty.TEXT:
                return "VARCHAR(1000000)";
            case DynamicProperty.REF:
            case DynamicProperty.PARENT:
                return ((DynamicComplexProperty) p).isLongRef() ? "BIGINT DEFAULT 0" : "VARCHAR(100)";
            default:
                return "VARCHAR(2000)";
        }
    }

    /** Rows that describe the entity to the metadata registry tables (entity object, entity design, app). */
    public static void writeRegistry(MainEntityType t) {
        DBRoute meta = DBRoute.of("meta");
        String display = t.getDisplayName().getLocaleValue();
        String appId = t.getAppId() == null ? "" : t.getAppId();
        try {
            DB.execute(meta, "DELETE FROM T_META_ENTITYOBJECT WHERE FID = ?", new Object[] {t.getName()});
            DB.execute(meta, "INSERT INTO T_META_ENTITYOBJECT (FID, FNUMBER, FNAME, FBIZAPPID, FMODELTYPE)"
                    + " VALUES (?, ?, ?, ?, ?)", new Object[] {t.getName(), t.getName(), display, appId, t.getEntityKind()});
            DB.execute(meta, "DELETE FROM T_META_ENTITYDESIGN WHERE FNUMBER = ?", new Object[] {t.getName()});
            DB.execute(meta, "INSERT INTO T_META_ENTITYDESIGN (FID, FNUMBER, FNAME, FBIZAPPID, FISTEMPLATE, FINHERITPATH,"
                    + " FMODELTYPE) VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[] {t.getDesignId(), t.getName(), display,
                    appId, t.isTemplate() ? "1" : "0", t.getInheritPath() == null ? "" : t.getInheritPath(),
                    t.getEntityKind()});
            if (!appId.isEmpty()) {
                String number = t.getBizAppNumberDeclared() != null ? t.getBizAppNumberDeclared() : appId;
                DB.execute(meta, "INSERT INTO T_META_BIZAPP (FID, FNUMBER, FNAME, FBIZCLOUDID, FDEPLOYSTATUS)"
                        + " SELECT ?, ?, ?, ?, '2' WHERE NOT EXISTS (SELECT 1 FROM T_META_BIZAPP WHERE FID = ?)",
                        new Object[] {appId, number, number, t.getCloudId() == null ? "" : t.getCloudId(), appId});
            }
        } catch (RuntimeException e) {
            // the registry tables come from the host metadata; without them there is nothing to keep in step
        }
    }

    /** Statements of a schema file, split at ';' outside quotes; comment lines dropped. */
    static List<String> splitStatements(String script) {
        List<String> result = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (String line : script.split("\\r?\\n")) {
            if (!quoted && line.trim().startsWith("--")) {
                continue;
            }
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (c == '\'') {
                    quoted = !quoted;
                }
                if (c == ';' && !quoted) {
                    add(result, sb);
                } else {
                    sb.append(c);
                }
            }
            sb.append('\n');
        }
        add(result, sb);
        return result;
    }

    private static void add(List<String> result, StringBuilder sb) {
        String s = sb.toString().trim();
        if (!s.isEmpty()) {
            result.add(s);
        }
        sb.setLength(0);
    }
}
