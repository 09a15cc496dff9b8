// Stand-in for the host platform: data entities to JSON and back (values by property name; references as nested objects; entries as arrays of rows).
package kd.bos.servicehelper.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class DynamicObjectSerializeUtil {
    private DynamicObjectSerializeUtil() {
    }

    public static String serialize(Object[] dataEntities, DynamicObjectType type) {
        List<Object> list = new ArrayList<>();
        for (Object o : dataEntities) {
            list.add(toMap((DynamicObject) o, 0));
        }
        return JSON.toJSONString(list);
    }

    public static Object[] deserialize(String json, DynamicObjectType type) {
        JSONArray array = JSON.parseArray(json);
        Object[] result = new Object[array.size()];
        for (int i = 0; i < array.size(); i++) {
            result[i] = fromMap(array.getJSONObject(i), type);
        }
        return result;
    }

    private static Map<String, Object> toMap(DynamicObject o, int depth) {
        Map<String, Object> map = new LinkedHashMap<>();
        DynamicObjectType type = o.getDataEntityType();
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            Object v = o.getValueMap().get(dp.getName());
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toMap(row, depth));
                }
                map.put(dp.getName(), rows);
            } else if (v instanceof DynamicObject) {
                map.put(dp.getName(), depth > 0 ? ((DynamicObject) v).getPkValue() : toMap((DynamicObject) v, depth + 1));
            } else if (v instanceof Date) {
                map.put(dp.getName(), ((Date) v).getTime());
            } else {
                map.put(dp.getName(), v);
            }
        }
        return map;
    }

    private static DynamicObject fromMap(JSONObject map, DynamicObjectType type) {
        DynamicObject o = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (!map.containsKey(dp.getName())) {
                continue;
            }
            Object v = map.get(dp.getName());
            if (dp.isEntry()) {
                DynamicObjectType item = ((DynamicCollectionProperty) dp).getItemType();
                DynamicObjectCollection rows = o.getDynamicObjectCollection(dp.getName());
                if (v instanceof JSONArray) {
                    for (int i = 0; i < ((JSONArray) v).size(); i++) {
                        rows.add(fromMap(((JSONArray) v).getJSONObject(i), item));
                    }
                }
            } else if (dp.isReference()) {
                if (v instanceof JSONObject) {
                    DynamicObjectType rt = ((DynamicComplexProperty) dp).getComplexType();
                    o.getValueMap().put(dp.getName(), fromMap((JSONObject) v, rt));
                } else {
                    o.set(dp.getName(), v);
                }
            } else if (DynamicProperty.DATE.equals(dp.getKind()) && v instanceof Number) {
                o.set(dp.getName(), new Date(((Number) v).longValue()));
            } else if (DynamicProperty.DECIMAL.equals(dp.getKind()) && v != null) {
                o.set(dp.getName(), new BigDecimal(v.toString()));
            } else {
                o.set(dp.getName(), v);
            }
        }
        return o;
    }
}
