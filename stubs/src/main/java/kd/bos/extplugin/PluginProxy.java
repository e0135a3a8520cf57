// Stands in for the platform: calls the extension plug-ins registered at an extension point.
package kd.bos.extplugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;

/**
 * Plug-ins are registered in classpath files "extplugins.properties": extension point = class names,
 * separated by commas.
 */
public class PluginProxy<T> {

    private final T defaultPlugin;
    private final Class<T> pluginType;
    private final String extPoint;
    private final Object filter;

    private PluginProxy(T defaultPlugin, Class<T> pluginType, String extPoint, Object filter) {
        this.defaultPlugin = defaultPlugin;
        this.pluginType = pluginType;
        this.extPoint = extPoint;
        this.filter = filter;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> pluginType, String extPoint, Object filter) {
        return new PluginProxy<>(defaultPlugin, pluginType, extPoint, filter);
    }

    /** Calls the registered plug-ins, or the default one when none is registered, and returns their results. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<T> plugins = registered();
        if (plugins.isEmpty()) {
            return new ArrayList<>(Collections.singletonList(call.apply(defaultPlugin)));
        }
        List<R> results = new ArrayList<>();
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }

    private List<T> registered() {
        List<T> out = new ArrayList<>();
        try {
            Enumeration<URL> files = PluginProxy.class.getClassLoader().getResources("extplugins.properties");
            while (files.hasMoreElements()) {
                Properties p = new Properties();
                try (InputStream in = files.nextElement().openStream()) {
                    p.load(in);
                }
                for (String name : p.getProperty(extPoint, "").split(",")) {
                    if (!name.isBlank()) {
                        out.add(pluginType.cast(Class.forName(name.trim()).getDeclaredConstructor().newInstance()));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("extension plug-in of " + extPoint + ": " + e, e);
        }
        return out;
    }
}
