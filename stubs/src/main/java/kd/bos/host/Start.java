// Stand-in for the host platform: the start. It does the host's part for calls into the module.
package kd.bos.host;

import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.H2Database;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.form.FormShowParameter;
import kd.bos.form.StandInFormView;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.StandInMQ;
import kd.bos.mq.StandInMessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.StandInTaskRunner;
import kd.bos.schedule.form.StandInTaskClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Opens the stand-in (its tables are created when the database is first opened), loads a data file, calls entries
 * of the module and prints what came back.
 *
 * <pre>
 * Start DATA_FILE CLASS CTOR_ARGS METHOD ARGS [METHOD ARGS ...]
 *   DATA_FILE    JSON: {"entities": [entity metadata ...], "tables": {"TABLE": [{"COLUMN": value, ...}, ...]}};
 *                its rows are written when the start creates the database
 *   CLASS        the module's class, e.g. kd.bos.bd.service.AssignService
 *   CTOR_ARGS    JSON array of the constructor's arguments (ignored while only static methods are called)
 *   METHOD ARGS  a method's name and the JSON array of its arguments; each pair is called in turn on the same
 *                object. A RequestContext or MessageAcker parameter is supplied. Anywhere in the arguments, a JSON
 *                object may name its class in "@type", and {"@entity": entity, "@id": id} is that data object
 *                loaded from the database; whole numbers where the type is left open arrive as Long.
 * </pre>
 * After the calls it prints what the module showed on the views made for them, then clicks each task that the calls
 * put on the client's task list, once it has ended, and prints what the click showed, then the MQ deliveries.
 */
public final class Start {

    /** The data objects loaded for this run's calls, so that each call of one run gets the same object. */
    private static final Map<String, DynamicObject> LOADED = new HashMap<>();

    /** The views made for this run's calls, in order. */
    private static final List<StandInFormView> VIEWS = new ArrayList<>();

    private Start() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 5 || args.length % 2 == 0) {
            System.err.println("usage: Start DATA_FILE CLASS CTOR_ARGS METHOD ARGS [METHOD ARGS ...]");
            return;
        }
        load(Path.of(args[0]));
        Class<?> type = Class.forName(args[1]);
        Object target = null;
        for (int i = 3; i < args.length; i += 2) {
            String name = args[i];
            JSONArray methodArgs = JSON.parseArray(args[i + 1]);
            List<Method> methods = new ArrayList<>();
            for (Class<?> owner = type; owner != null; owner = owner.getSuperclass()) {
                Arrays.stream(owner.getDeclaredMethods()).filter(m -> !m.isBridge() && m.getName().equals(name))
                        .sorted(Comparator.comparing(Method::toGenericString)).forEach(methods::add);
            }
            Method method = pick(methods, methodArgs);
            if (method == null) {
                throw new NoSuchMethodException(args[1] + "." + args[i] + " for " + methodArgs);
            }
            method.setAccessible(true);
            if (target == null && !Modifier.isStatic(method.getModifiers())) {
                JSONArray ctorArgs = JSON.parseArray(args[2]);
                Constructor<?> constructor = pick(Arrays.stream(type.getDeclaredConstructors())
                        .sorted(Comparator.comparing(Constructor::toGenericString)).toList(), ctorArgs);
                if (constructor == null) {
                    throw new NoSuchMethodException(args[1] + " constructor for " + ctorArgs);
                }
                constructor.setAccessible(true);
                target = constructor.newInstance(convert(constructor, ctorArgs));
            }
            Object result = method.invoke(target, convert(method, methodArgs));
            System.out.println((args.length == 5 ? "result" : args[i]) + ": " + print(result));
        }
        VIEWS.forEach(Start::printCalls);
        for (String taskId : StandInTaskClient.taskIds()) {
            TaskInfo task = StandInTaskRunner.awaitEnd(taskId, 0);
            System.out.println("task " + task.getTaskClassname() + ": " + task.getStatus() + ", clicked");
            StandInFormView main = new StandInFormView();
            StandInTaskClient.click(taskId, main, null);
            printCalls(main);
            System.out.println("task cleared from the list: " + (StandInTaskClient.get(taskId) == null));
        }
        for (StandInMQ.Delivery delivery : StandInMQ.deliveries()) {
            System.out.println("mq " + delivery.queue() + ": " + delivery.outcome());
        }
    }

    /**
     * Registers the file's entities (creating their tables) and, when this JVM created the database, writes its
     * rows, replacing rows of the same key.
     */
    public static void load(Path dataFile) throws Exception {
        JSONObject data = JSON.parseObject(Files.readString(dataFile));
        JSONArray entities = data.getJSONArray("entities");
        for (int i = 0; entities != null && i < entities.size(); i++) {
            EntityMetadataCache.register(entities.getJSONObject(i).toJSONString());
        }
        JSONObject tables = data.getJSONObject("tables");
        if (tables == null || !H2Database.created()) {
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

    /** The first of the candidates whose parameter types the arguments convert to best; null if none. */
    private static <T extends Executable> T pick(List<T> candidates, JSONArray args) {
        T best = null;
        int bestScore = Integer.MAX_VALUE;
        for (T candidate : candidates) {
            int score = score(candidate, args);
            if (score >= 0 && score < bestScore) {
                best = candidate;
                bestScore = score;
            }
        }
        return best;
    }

    /** How far the arguments are from the parameter types (0: each of its own kind); -1 if they don't fit. */
    private static int score(Executable executable, JSONArray args) {
        List<Class<?>> types = Arrays.stream(executable.getParameterTypes()).filter(t -> !supplied(t)).toList();
        if (types.size() != args.size()) {
            return -1;
        }
        int score = 0;
        for (int i = 0; i < types.size(); i++) {
            int fit = fit(args.get(i), types.get(i));
            if (fit < 0) {
                return -1;
            }
            score += fit;
        }
        return score;
    }

    private static int fit(Object value, Class<?> type) {
        Class<?> boxed = MethodType.methodType(type).wrap().returnType();
        boolean plain = boxed.getName().startsWith("java.lang.") || type.isEnum() || Date.class.isAssignableFrom(type);
        boolean many = type.isArray() || Collection.class.isAssignableFrom(type);
        if (value == null) {
            return type.isPrimitive() ? -1 : 0;
        } else if (type == Object.class) {
            return 1;
        } else if (value instanceof JSONObject object && object.containsKey("@entity")) {
            return type.isAssignableFrom(DynamicObject.class) || type == ExtendedDataEntity.class ? 0 : -1;
        } else if (value instanceof JSONObject object && object.containsKey("@type")) {
            return type.isAssignableFrom(named(object, Object.class)) ? 0 : -1;
        } else if (value instanceof JSONArray) {
            return many ? 0 : boxed == String.class ? 2 : -1;
        } else if (value instanceof JSONObject) {
            return !many && !plain ? 0 : boxed == String.class ? 2 : -1;
        } else if (value instanceof Number || value instanceof Boolean) {
            return boxed.isInstance(value) || value instanceof Number && Number.class.isAssignableFrom(boxed) ? 0
                    : boxed == String.class ? 1 : -1;
        }
        return boxed == String.class ? 0 : plain ? 1 : -1;
    }

    private static boolean supplied(Class<?> type) {
        return type == RequestContext.class || type == MessageAcker.class;
    }

    private static Object[] convert(Executable executable, JSONArray args) throws Exception {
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
                values.add(convert(args.get(next++), generics.length == types.length ? generics[i] : types[i]));
            }
        }
        return values.toArray();
    }

    /** The JSON value as the given type, with "@type", "@entity" and open whole numbers handled at every level. */
    @SuppressWarnings("unchecked")
    private static Object convert(Object value, Type type) throws Exception {
        Class<?> raw = raw(type);
        if (value instanceof JSONObject object && object.containsKey("@entity")) {
            Object id = convert(object.get("@id"), Object.class);
            DynamicObject data = LOADED.computeIfAbsent(object.getString("@entity") + "#" + id,
                    k -> BusinessDataServiceHelper.loadSingle(id, object.getString("@entity")));
            return raw == ExtendedDataEntity.class ? new ExtendedDataEntity(data) : data;
        } else if (value instanceof JSONObject object) {
            Class<?> named = named(object, raw);
            if (named == String.class) {
                return object.toJSONString();
            } else if (named == Object.class || Map.class.isAssignableFrom(named)) {
                Type key = argument(type, named, 0);
                boolean json = named.isAssignableFrom(JSONObject.class) && (key == String.class || key == Object.class);
                Map<Object, Object> map = json ? (Map) new JSONObject()
                        : named.isInterface() ? new LinkedHashMap<>() : (Map<Object, Object>) create(named);
                for (Map.Entry<String, Object> entry : object.entrySet()) {
                    if (!"@type".equals(entry.getKey())) {
                        map.put(convert(entry.getKey(), key),
                                convert(entry.getValue(), argument(type, named, 1)));
                    }
                }
                return map;
            }
            Object bean = create(named);
            if (bean instanceof StandInFormView view) {
                VIEWS.add(view);
            }
            for (Map.Entry<String, Object> entry : object.entrySet()) {
                if (!"@type".equals(entry.getKey())) {
                    set(bean, entry.getKey(), entry.getValue());
                }
            }
            return bean;
        } else if (value instanceof JSONArray array) {
            if (raw == String.class) {
                return array.toJSONString();
            } else if (raw.isArray()) {
                Type component = type instanceof GenericArrayType generic ? generic.getGenericComponentType()
                        : raw.getComponentType();
                Object values = Array.newInstance(raw.getComponentType(), array.size());
                for (int i = 0; i < array.size(); i++) {
                    Array.set(values, i, convert(array.get(i), component));
                }
                return values;
            }
            Collection<Object> values = raw.isAssignableFrom(JSONArray.class) ? new JSONArray()
                    : raw.isInterface() ? new LinkedHashSet<>() : (Collection<Object>) create(raw);
            for (Object element : array) {
                values.add(convert(element, argument(type, raw, 0)));
            }
            return values;
        } else if (value == null || raw == Object.class) {
            return value instanceof Integer || value instanceof BigInteger ? ((Number) value).longValue() : value;
        }
        return JSON.parseObject(JSON.toJSONString(value), type);
    }

    /** The class named in the object's "@type" (it must be a kind of type), else type. */
    private static Class<?> named(JSONObject object, Class<?> type) {
        if (!(object.get("@type") instanceof String name)) {
            return type;
        }
        try {
            Class<?> named = Class.forName(name);
            if (!type.isAssignableFrom(named)) {
                throw new IllegalArgumentException("@type " + name + " is no " + type.getName());
            }
            return named;
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("unknown @type " + name, e);
        }
    }

    private static Class<?> raw(Type type) {
        if (type instanceof ParameterizedType parameterized) {
            return (Class<?>) parameterized.getRawType();
        } else if (type instanceof GenericArrayType array) {
            return Array.newInstance(raw(array.getGenericComponentType()), 0).getClass();
        }
        return type instanceof Class<?> c ? c : Object.class;
    }

    /** The index-th type argument of a map or collection type (or of its class's generic superclass); else Object. */
    private static Type argument(Type type, Class<?> raw, int index) {
        Type generic = type instanceof ParameterizedType ? type : raw.getGenericSuperclass();
        if (generic instanceof ParameterizedType parameterized && parameterized.getActualTypeArguments().length > index
                && !(parameterized.getActualTypeArguments()[index] instanceof java.lang.reflect.TypeVariable)) {
            return parameterized.getActualTypeArguments()[index];
        }
        return Object.class;
    }

    /** A new instance: by its constructor without parameters, else by its shortest one given default values. */
    private static Object create(Class<?> type) throws Exception {
        Constructor<?> constructor = Arrays.stream(type.getDeclaredConstructors())
                .min(Comparator.comparingInt(Constructor::getParameterCount))
                .orElseThrow(() -> new IllegalArgumentException("cannot create " + type.getName()));
        constructor.setAccessible(true);
        Object[] defaults = Arrays.stream(constructor.getParameterTypes())
                .map(p -> p.isPrimitive() ? Array.get(Array.newInstance(p, 1), 0) : null).toArray();
        return constructor.newInstance(defaults);
    }

    /** Sets the bean's property by its setter, else by its field. */
    private static void set(Object bean, String name, Object value) throws Exception {
        for (Method setter : bean.getClass().getMethods()) {
            if (setter.getName().equalsIgnoreCase("set" + name) && setter.getParameterCount() == 1) {
                setter.invoke(bean, convert(value, setter.getGenericParameterTypes()[0]));
                return;
            }
        }
        for (Class<?> owner = bean.getClass(); owner != null; owner = owner.getSuperclass()) {
            for (Field field : owner.getDeclaredFields()) {
                if (field.getName().equalsIgnoreCase(name) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(bean, convert(value, field.getGenericType()));
                    return;
                }
            }
        }
        throw new IllegalArgumentException(bean.getClass().getName() + " has no property " + name);
    }

    /** One line per call the view recorded: its method and text (its string arguments), or the form id shown. */
    private static void printCalls(StandInFormView view) {
        for (StandInFormView.Call call : view.getCalls()) {
            List<String> texts = call.args().stream().map(a -> a instanceof FormShowParameter form ? form.getFormId()
                    : a instanceof String text ? text : null).filter(t -> t != null).toList();
            System.out.println("view " + call.method() + (texts.isEmpty() ? "" : ": " + String.join("; ", texts)));
        }
    }

    /** The result as JSON, a data object as {"@entity", "@id"}; a QFilter whole, with its and/or parts. */
    private static String print(Object result) {
        if (result instanceof QFilter) {
            return result.toString();
        }
        try {
            return JSON.toJSONString(ref(result), (ValueFilter) (object, name, value) -> ref(value));
        } catch (RuntimeException e) {
            return String.valueOf(result);
        }
    }

    private static Object ref(Object value) {
        return value instanceof DynamicObject data ? new JSONObject().fluentPut("@entity",
                data.getDataEntityType().getName()).fluentPut("@id", data.getPkValue()) : value;
    }
}
