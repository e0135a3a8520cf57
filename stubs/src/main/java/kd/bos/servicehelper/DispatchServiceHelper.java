// Stands in for the platform: calls a business service of another application.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import kd.bos.service.ServiceFactory;

/**
 * Routes to the stand-in's business services, registered in classpath files
 * "bizservices.properties" as appId.serviceName = class (with a public no-arg constructor).
 */
public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    /**
     * This stub reads cloudId only for its error message and calls a new local instance each time,
     * unlike the platform, which routes the call to the application's service.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        String className = null;
        try {
            Enumeration<URL> files = DispatchServiceHelper.class.getClassLoader().getResources("bizservices.properties");
            while (className == null && files.hasMoreElements()) {
                Properties p = new Properties();
                try (InputStream in = files.nextElement().openStream()) {
                    p.load(in);
                }
                className = p.getProperty(appId + "." + serviceName);
            }
            if (className == null) {
                throw new IllegalArgumentException("no stand-in service " + cloudId + "/" + appId + "/" + serviceName);
            }
            Class<?> type = Class.forName(className);
            return ServiceFactory.call(type.getDeclaredConstructor().newInstance(), type, methodName, params);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("stand-in service " + className + ": " + e, e);
        }
    }
}
