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

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.schedule.form.TaskBar;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.standin.DataFiles;

/**
 * host [--data FILE.json]... task CLASS [name=value]... [--show ENTITY|"select ..."]...
 * host [--data FILE.json]... call CLASS.METHOD [arg]... [--show ...]...
 * host [--data FILE.json]... call 'CLASS(arg,...)[.setX(arg,...)]....METHOD' [arg]... [--show ...]...
 */
public final class Host {
    private static HostFormView view;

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
            System.err.println("       host [--data FILE.json]... call 'CLASS(arg,...).METHOD' [arg]... [--show ...]...");
            System.exit(2);
        }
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
                list.add(o instanceof Number && !(o instanceof BigDecimal) ? ((Number) o).longValue() : o);
            }
            return list;
        }
        return v;
    }

    static int call(String target, List<String> args) throws Exception {
        // CLASS(arg,...).METHOD calls an instance method on a new CLASS(arg,...); setters written
        // between them, CLASS(arg,...).setX(arg,...).METHOD, are called first, as a form would.
        int open = target.indexOf('(');
        int close = open < 0 ? -1 : target.indexOf(')', open);
        int dot = target.lastIndexOf('.');
        Class<?> cls = Class.forName(target.substring(0, open < 0 ? dot : open));
        String name = target.substring(dot + 1);
        Object instance = open < 0 ? null : newInstance(cls, target.substring(open + 1, close));
        if (instance != null) {
            java.util.regex.Matcher setter = java.util.regex.Pattern.compile("\\.(\\w+)\\(([^)]*)\\)").matcher(target.substring(close + 1, dot));
            while (setter.find()) {
                List<String> setterArgs = setter.group(2).isEmpty() ? List.of() : Arrays.asList(setter.group(2).split(","));
                Method m = Arrays.stream(cls.getMethods()).filter(x -> x.getName().equals(setter.group(1))
                        && x.getParameterCount() == setterArgs.size()).findFirst().orElseThrow(
                        () -> new IllegalArgumentException("no public " + setter.group(1) + " in " + cls.getName()));
                m.invoke(instance, argValues(setterArgs, m.getParameterTypes(), m.getGenericParameterTypes()));
            }
        }
        // Overloads with fewer String/Object parameters are tried first; the first whose args convert is called.
        List<Method> candidates = new ArrayList<>();
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.size()
                    && java.lang.reflect.Modifier.isStatic(m.getModifiers()) == (instance == null)) {
                candidates.add(m);
            }
        }
        candidates.sort(java.util.Comparator.comparingLong(m -> Arrays.stream(m.getParameterTypes())
                .filter(t -> t == String.class || t == Object.class).count()));
        Method method = null;
        Object[] values = null;
        RuntimeException failure = null;
        for (Method m : candidates) {
            try {
                values = argValues(args, m.getParameterTypes(), m.getGenericParameterTypes());
                method = m;
                break;
            } catch (RuntimeException e) {
                failure = failure == null ? e : failure;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("no public " + (instance == null ? "static " : "") + name + " with "
                    + args.size() + " args in " + cls.getName() + " takes " + args, failure);
        }
        System.out.println("== call " + cls.getName() + "." + name + Arrays.toString(args.toArray()));
        try {
            Object result = method.invoke(instance, values);
            clickTaskBar();
            Activity.awaitQuiet();
            clickTaskBar();
            System.out.println("== returned");
            System.out.println(method.getReturnType() == void.class ? "(void)" : render(result));
            for (int i = 0; i < values.length; i++) {
                if (values[i] instanceof StringBuilder || values[i] instanceof Map) {
                    System.out.println("arg " + (i + 1) + ": " + values[i]);
                }
            }
            return 0;
        } catch (InvocationTargetException e) {
            Activity.awaitQuiet();
            System.out.println("== threw");
            e.getCause().printStackTrace(System.out);
            return 1;
        }
    }

    static Object newInstance(Class<?> cls, String argText) throws Exception {
        // commas inside {...} or [...] belong to that argument
        List<String> args = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < argText.length(); i++) {
            char ch = argText.charAt(i);
            depth += ch == '{' || ch == '[' ? 1 : ch == '}' || ch == ']' ? -1 : 0;
            if (ch == ',' && depth == 0) {
                args.add(argText.substring(start, i));
                start = i + 1;
            }
        }
        if (!argText.isEmpty()) {
            args.add(argText.substring(start));
        }
        for (java.lang.reflect.Constructor<?> c : cls.getConstructors()) {
            if (c.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = argValue(args.get(i).trim(), c.getParameterTypes()[i], c.getGenericParameterTypes()[i]);
                }
                return c.newInstance(values);
            }
        }
        throw new IllegalArgumentException("no public constructor with " + args.size() + " args in " + cls.getName());
    }

    /** The args converted to the parameter types; throws when one does not convert. */
    static Object[] argValues(List<String> args, Class<?>[] types, Type[] generics) {
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            try {
                values[i] = argValue(args.get(i), types[i], generics[i]);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
            if (values[i] != null && !types[i].isPrimitive() && !types[i].isInstance(values[i])) {
                throw new IllegalArgumentException("the host cannot make a " + types[i].getName() + " from " + args.get(i));
            }
        }
        return values;
    }

    /** Clicks each job on the task bar as the user would; the click class prints through the views. */
    static void clickTaskBar() {
        for (String taskId : TaskBar.taskIds()) {
            System.out.println("== task bar: click " + taskId);
            try {
                ClickEventArgs e = TaskBar.click(taskId);
                System.out.println(e != null && e.isClearTask() ? "   (task cleared)" : "   (task kept)");
            } catch (Exception | LinkageError e) {
                e.printStackTrace(System.out);
            }
        }
    }

    /**
     * The call's one view. Its text: ENTITY:PK gives the form that object as its data; ENTITY:[PK,...]
     * makes it a list of ENTITY with those rows selected; anything else a plain form.
     */
    static HostFormView view(String v) throws Exception {
        if (view == null) {
            view = HostFormView.create();
        }
        int colon = v.lastIndexOf(':');
        if (colon > 0) {
            String entity = v.substring(0, colon);
            String pk = v.substring(colon + 1);
            if (pk.startsWith("[")) {
                view.setList(entity, (List<?>) taskValue(pk));
            } else {
                view.setDataEntity(DataFiles.loadObject(entity, pk));
            }
        }
        return view;
    }

    static Object argValue(String v, Class<?> type, Type generic) throws Exception {
        if ("null".equals(v)) {
            return null;
        }
        if (type == Class.class) {
            return Class.forName(v);
        }
        if (type == String.class) {
            return v;
        }
        if (type == StringBuilder.class) {
            return new StringBuilder(v);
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
        if (type == IFormView.class || type == IListView.class) {
            return view(v);
        }
        if (type == IDataModel.class) {
            return view(v).getModel();
        }
        if (type == kd.bos.algo.DataSet.class) {
            return kd.bos.db.DB.queryDataSet("host", kd.bos.db.DBRoute.of("scm"), v);
        }
        if (type.getName().equals("kd.bos.dataentity.entity.DynamicObject")
                || type.getName().equals("kd.bos.dataentity.entity.DynamicObjectCollection")) {
            return loaded(v);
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
        if (type.isArray() && !type.getComponentType().isPrimitive()) {
            JSONArray items = JSON.parseArray(v);
            Object[] out = (Object[]) java.lang.reflect.Array.newInstance(type.getComponentType(), items.size());
            for (int i = 0; i < out.length; i++) {
                out[i] = argValue(String.valueOf(items.get(i)), type.getComponentType(), type.getComponentType());
            }
            return out;
        }
        if (type == Object.class) {
            // ENTITY:PK of a known entity is the loaded object here too
            int colon = v.lastIndexOf(':');
            if (colon > 0 && v.substring(colon + 1).matches("\\d+") && kd.bos.standin.Meta.exists(v.substring(0, colon))) {
                return loaded(v);
            }
            return taskValue(v);
        }
        throw new IllegalArgumentException("the host cannot make a " + type.getName() + " from " + v);
    }

    /** ENTITY:PK the loaded object; ENTITY:PK.ENTRY its entry rows, ENTITY:PK.ENTRY.N the entry's row N (from 0). */
    static Object loaded(String v) {
        int colon = v.lastIndexOf(':');
        String[] path = v.substring(colon + 1).split("\\.");
        Object o = DataFiles.loadObject(v.substring(0, colon), path[0]);
        if (path.length > 1) {
            o = ((kd.bos.dataentity.entity.DynamicObject) o).getDynamicObjectCollection(path[1]);
        }
        return path.length > 2 ? ((List<?>) o).get(Integer.parseInt(path[2])) : o;
    }

    static String render(Object result) {
        if (result == null) {
            return "null";
        }
        if (result.getClass().isArray() && !result.getClass().getComponentType().isPrimitive()) {
            return Arrays.deepToString((Object[]) result);
        }
        if (result instanceof kd.bos.algo.DataSet) {
            kd.bos.algo.DataSet ds = (kd.bos.algo.DataSet) result;
            StringBuilder out = new StringBuilder(String.join(" | ", ds.getRowMeta().getFieldNames()));
            for (kd.bos.algo.Row row : ds) {
                out.append('\n');
                for (int i = 0; i < ds.getRowMeta().getFieldCount(); i++) {
                    out.append(i == 0 ? "" : " | ").append(row.get(i));
                }
            }
            return out.toString();
        }
        if (result instanceof Map || result instanceof Collection || result.getClass().getName().startsWith("kd.bos.schedule.api.")) {
            try {
                return JSON.toJSONString(result, com.alibaba.fastjson.serializer.SerializerFeature.PrettyFormat,
                        com.alibaba.fastjson.serializer.SerializerFeature.WriteDateUseDateFormat);
            } catch (RuntimeException e) {
                return result.toString();
            }
        }
        return String.valueOf(result);
    }
}
