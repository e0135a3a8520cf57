// Stands in for the platform: the host program that loads data, runs a task or a static method, and prints the result.
package kd.bos.host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.standin.DataFiles;

/**
 * host [--data FILE.json]... task CLASS [name=value]... [--show ENTITY|"select ..."]...
 * host [--data FILE.json]... call CLASS.METHOD [arg]... [--show ...]...
 */
public final class Host {
    private Host() {
    }

    public static void main(String[] args) throws Exception {
        List<String> data = new ArrayList<>();
        List<String> show = new ArrayList<>();
        List<String> rest = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if ("--data".equals(args[i]) && i + 1 < args.length) {
                data.add(args[++i]);
            } else if ("--show".equals(args[i]) && i + 1 < args.length) {
                show.add(args[++i]);
            } else {
                rest.add(args[i]);
            }
        }
        if (rest.size() < 2 || !("task".equals(rest.get(0)) || "call".equals(rest.get(0)))) {
            System.err.println("usage: host [--data FILE.json]... task CLASS [name=value]... [--show ENTITY|\"select ...\"]...");
            System.err.println("       host [--data FILE.json]... call CLASS.METHOD [arg]... [--show ...]...");
            System.exit(2);
        }
        RequestContext.set(RequestContext.get());
        for (String file : data) {
            DataFiles.load(file);
        }
        int code = "task".equals(rest.get(0)) ? runTask(rest.get(1), rest.subList(2, rest.size()))
                : call(rest.get(1), rest.subList(2, rest.size()));
        Activity.awaitQuiet();
        for (String s : show) {
            System.out.println("== show " + s);
            System.out.println(DataFiles.show(s));
        }
        System.exit(code);
    }

    static int runTask(String className, List<String> params) throws Exception {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String p : params) {
            int eq = p.indexOf('=');
            if (eq < 0) {
                throw new IllegalArgumentException("a task param is name=value: " + p);
            }
            map.put(p.substring(0, eq), taskValue(p.substring(eq + 1)));
        }
        System.out.println("== task " + className + " " + map);
        return TaskRunner.run(className, map);
    }

    /** Task params: whole numbers are Long, true/false Boolean, [...] a List, anything else a String. */
    static Object taskValue(String v) {
        if (v.matches("-?\\d+")) {
            return Long.valueOf(v);
        }
        if ("true".equals(v) || "false".equals(v)) {
            return Boolean.valueOf(v);
        }
        if (v.startsWith("[") && v.endsWith("]")) {
            List<Object> list = new ArrayList<>();
            for (Object o : JSON.parseArray(v)) {
                list.add(o instanceof Number && !(o instanceof BigDecimal) ? (Object) ((Number) o).longValue() : o);
            }
            return list;
        }
        return v;
    }

    static int call(String target, List<String> args) throws Exception {
        int dot = target.lastIndexOf('.');
        Class<?> cls = Class.forName(target.substring(0, dot));
        String name = target.substring(dot + 1);
        Method method = null;
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.size()
                    && java.lang.reflect.Modifier.isStatic(m.getModifiers())) {
                method = m;
                break;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("no public static " + name + " with " + args.size() + " args in " + cls.getName());
        }
        Object[] values = new Object[args.size()];
        Type[] types = method.getGenericParameterTypes();
        for (int i = 0; i < values.length; i++) {
            values[i] = argValue(args.get(i), method.getParameterTypes()[i], types[i]);
        }
        System.out.println("== call " + cls.getName() + "." + name + Arrays.toString(args.toArray()));
        try {
            Object result = method.invoke(null, values);
            Activity.awaitQuiet();
            System.out.println("== returned");
            System.out.println(method.getReturnType() == void.class ? "(void)" : render(result));
            return 0;
        } catch (InvocationTargetException e) {
            Activity.awaitQuiet();
            System.out.println("== threw");
            e.getCause().printStackTrace(System.out);
            return 1;
        }
    }

    static Object argValue(String v, Class<?> type, Type generic) throws Exception {
        if ("null".equals(v)) {
            return null;
        }
        if (type == String.class) {
            return v;
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(v);
        }
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(v);
        }
        if (type == double.class || type == Double.class) {
            return Double.valueOf(v);
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(v);
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(v);
        }
        if (java.util.Date.class.isAssignableFrom(type)) {
            return new SimpleDateFormat(v.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(v);
        }
        if (type.getName().equals("kd.bos.form.IFormView")) {
            return HostFormView.create();
        }
        if (type.getName().equals("kd.bos.dataentity.entity.DynamicObject")) {
            int colon = v.lastIndexOf(':');
            return DataFiles.loadObject(v.substring(0, colon), v.substring(colon + 1));
        }
        if (JSONObject.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type)) {
            return JSON.parseObject(v);
        }
        if (JSONArray.class.isAssignableFrom(type)) {
            return JSON.parseArray(v);
        }
        if (Collection.class.isAssignableFrom(type)) {
            Class<?> item = Object.class;
            if (generic instanceof java.lang.reflect.ParameterizedType) {
                Type t = ((java.lang.reflect.ParameterizedType) generic).getActualTypeArguments()[0];
                if (t instanceof Class) {
                    item = (Class<?>) t;
                }
            }
            Collection<Object> out = java.util.Set.class.isAssignableFrom(type) ? new LinkedHashSet<>() : new ArrayList<>();
            for (Object o : JSON.parseArray(v)) {
                out.add(item == Object.class ? taskValue(String.valueOf(o)) : argValue(String.valueOf(o), item, item));
            }
            return out;
        }
        if (type == Object.class) {
            return taskValue(v);
        }
        throw new IllegalArgumentException("the host cannot make a " + type.getName() + " from " + v);
    }

    static String render(Object result) {
        if (result == null) {
            return "null";
        }
        if (result.getClass().isArray() && !result.getClass().getComponentType().isPrimitive()) {
            return Arrays.deepToString((Object[]) result);
        }
        if (result instanceof Map || result instanceof Collection) {
            try {
                return JSON.toJSONString(result, true);
            } catch (RuntimeException e) {
                return result.toString();
            }
        }
        return String.valueOf(result);
    }

    static AbstractTask newTask(String className) throws Exception {
        return (AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
