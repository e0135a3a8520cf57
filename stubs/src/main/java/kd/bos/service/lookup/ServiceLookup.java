// Stands in for the platform: finds a service of an application.
package kd.bos.service.lookup;

public class ServiceLookup {

    private ServiceLookup() {
    }

    public static <T> T lookup(Class<T> serviceClass, String appId) {
        throw new UnsupportedOperationException("stand-in: services");
    }
}
