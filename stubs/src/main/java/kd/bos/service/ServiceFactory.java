// Stands in for the platform: hands out platform services by interface.
package kd.bos.service;

public class ServiceFactory {

    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> serviceClass) {
        throw new UnsupportedOperationException("stand-in: services");
    }
}
