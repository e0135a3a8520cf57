// Stands in for the platform: hands out loggers by class.
package kd.bos.logging;

public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getName());
    }
}
