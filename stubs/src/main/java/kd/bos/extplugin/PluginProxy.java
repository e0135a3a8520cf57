// Stands in for the platform: calls the extension plug-ins registered at an extension point.
package kd.bos.extplugin;

import java.util.List;
import java.util.function.Function;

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
        throw new UnsupportedOperationException("stand-in: services");
    }
}
