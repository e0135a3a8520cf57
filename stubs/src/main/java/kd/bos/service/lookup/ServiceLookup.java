// Stands in for the platform: finds a service of an application.
package kd.bos.service.lookup;

import kd.bos.service.ServiceFactory;

public class ServiceLookup {

    private ServiceLookup() {
    }

    /** Every application's services are the stand-in's one set of platform services. */
    public static <T> T lookup(Class<T> serviceClass, String appId) {
        return ServiceFactory.getService(serviceClass);
    }
}
