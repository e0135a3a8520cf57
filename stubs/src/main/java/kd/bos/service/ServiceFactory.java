// Stands in for the platform: hands out platform services by interface.
package kd.bos.service;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.schedule.server.ScheduleStore;

/** The stand-in's platform services, by interface; DispatchService reaches them by simple name. */
public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new LinkedHashMap<>();

    static {
        SERVICES.put(JobDispatcher.class, new JobDispatcherProxy());
        SERVICES.put(ScheduleManager.class, ScheduleStore.INSTANCE);
        SERVICES.put(DispatchService.class, (DispatchService) ServiceFactory::invoke);
    }

    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> serviceClass) {
        Object service = SERVICES.get(serviceClass);
        if (service == null) {
            throw new IllegalArgumentException("no stand-in service " + serviceClass.getName());
        }
        return serviceClass.cast(service);
    }

    /** Calls a method of the service whose interface has the given simple name. */
    private static Object invoke(String factoryName, String serviceName, String methodName, Object... args) {
        if (!ServiceFactory.class.getName().equals(factoryName)) {
            throw new IllegalArgumentException("no stand-in service factory " + factoryName);
        }
        for (Map.Entry<Class<?>, Object> e : SERVICES.entrySet()) {
            if (e.getKey().getSimpleName().equals(serviceName)) {
                return call(e.getValue(), e.getKey(), methodName, args);
            }
        }
        throw new IllegalArgumentException("no stand-in service " + serviceName);
    }

    /** Calls the public method of that name whose parameters take the arguments. */
    public static Object call(Object target, Class<?> type, String methodName, Object[] args) {
        Object[] a = args == null ? new Object[0] : args;
        for (Method m : type.getMethods()) {
            if (m.getName().equals(methodName) && accepts(m.getParameterTypes(), a)) {
                try {
                    return m.invoke(target, a);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + methodName + " with " + a.length + " args in " + type.getName());
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !wrap(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        return java.lang.invoke.MethodType.methodType(c).wrap().returnType();
    }
}
