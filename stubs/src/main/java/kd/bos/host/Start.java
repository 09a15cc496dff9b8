// Stand-in for the host platform: the start. It does the host's part for one call into the module.
package kd.bos.host;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.StandInMQ;
import kd.bos.mq.StandInMessageAcker;

/**
 * Opens the stand-in (its tables are created when the database is first opened), loads a data file, calls one entry
 * of the module and prints what came back.
 *
 * <pre>
 * Start DATA_FILE CLASS CTOR_ARGS METHOD METHOD_ARGS
 *   DATA_FILE    JSON: {"entities": [entity metadata ...], "tables": {"TABLE": [{"COLUMN": value, ...}, ...]}}
 *   CLASS        the module's class, e.g. kd.bos.bd.service.AssignService
 *   CTOR_ARGS    JSON array of the constructor's arguments (ignored for a static method)
 *   METHOD       the method's name
 *   METHOD_ARGS  JSON array of its arguments; a RequestContext or MessageAcker parameter is supplied; a JSON
 *                object may name a subclass of its parameter's type in "@type"
 * </pre>
 */
public final class Start {

    private Start() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("usage: Start DATA_FILE CLASS CTOR_ARGS METHOD METHOD_ARGS");
            return;
        }
        load(Path.of(args[0]));
        Object result = call(args[1], JSON.parseArray(args[2]), args[3], JSON.parseArray(args[4]));
        System.out.println("result: " + print(result));
        for (StandInMQ.Delivery delivery : StandInMQ.deliveries()) {
            System.out.println("mq " + delivery.queue() + ": " + delivery.outcome());
        }
    }

    /** Registers the file's entities (creating their tables) and writes its rows, replacing rows of the same key. */
    public static void load(Path dataFile) throws Exception {
        JSONObject data = JSON.parseObject(Files.readString(dataFile));
        JSONArray entities = data.getJSONArray("entities");
        for (int i = 0; entities != null && i < entities.size(); i++) {
            EntityMetadataCache.register(entities.getJSONObject(i).toJSONString());
        }
        JSONObject tables = data.getJSONObject("tables");
        if (tables == null) {
            return;
        }
        for (Map.Entry<String, Object> table : tables.entrySet()) {
            for (Object row : (JSONArray) table.getValue()) {
                JSONObject columns = (JSONObject) row;
                String names = String.join(", ", columns.keySet());
                String marks = String.join(", ", columns.keySet().stream().map(c -> "?").toList());
                DB.execute(DBRoute.base, "MERGE INTO " + table.getKey() + " (" + names + ") VALUES (" + marks + ")",
                        columns.values().toArray());
            }
        }
    }

    /** Creates CLASS with CTOR_ARGS (unless METHOD is static) and calls METHOD, its own or inherited, with METHOD_ARGS. */
    public static Object call(String className, JSONArray ctorArgs, String methodName, JSONArray methodArgs)
            throws Exception {
        Class<?> type = Class.forName(className);
        for (Class<?> owner = type; owner != null; owner = owner.getSuperclass()) {
            for (Method method : owner.getDeclaredMethods()) {
                if (method.getName().equals(methodName) && fits(method, methodArgs)) {
                    method.setAccessible(true);
                    Object target = null;
                    if (!Modifier.isStatic(method.getModifiers())) {
                        Constructor<?> constructor = constructor(type, ctorArgs);
                        constructor.setAccessible(true);
                        target = constructor.newInstance(convert(constructor, ctorArgs));
                    }
                    return method.invoke(target, convert(method, methodArgs));
                }
            }
        }
        throw new NoSuchMethodException(className + "." + methodName + " with " + methodArgs.size() + " arguments");
    }

    private static Constructor<?> constructor(Class<?> type, JSONArray args) throws NoSuchMethodException {
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (fits(constructor, args)) {
                return constructor;
            }
        }
        throw new NoSuchMethodException(type.getName() + " constructor with " + args.size() + " arguments");
    }

    private static boolean fits(Executable executable, JSONArray args) {
        long given = List.of(executable.getParameterTypes()).stream().filter(t -> !supplied(t)).count();
        return given == args.size();
    }

    private static boolean supplied(Class<?> type) {
        return type == RequestContext.class || type == MessageAcker.class;
    }

    private static Object[] convert(Executable executable, JSONArray args) {
        Class<?>[] types = executable.getParameterTypes();
        Type[] generics = executable.getGenericParameterTypes();
        List<Object> values = new ArrayList<>(types.length);
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == RequestContext.class) {
                values.add(RequestContext.get());
            } else if (types[i] == MessageAcker.class) {
                values.add(new StandInMessageAcker());
            } else {
                Object arg = args.get(next++);
                values.add(arg == null ? null : JSON.parseObject(JSON.toJSONString(arg), subtype(arg, types[i], generics[i])));
            }
        }
        return values.toArray();
    }

    /** A JSON object argument may name a subclass of the parameter's type in "@type" (e.g. an EntityEvent for a KDBizEvent). */
    private static Type subtype(Object arg, Class<?> type, Type generic) {
        if (arg instanceof JSONObject object && object.get("@type") instanceof String name) {
            try {
                Class<?> named = Class.forName(name);
                if (type.isAssignableFrom(named)) {
                    return named;
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("unknown @type " + name, e);
            }
        }
        return generic;
    }

    private static String print(Object result) {
        try {
            return JSON.toJSONString(result);
        } catch (RuntimeException e) {
            return String.valueOf(result);
        }
    }
}
