// Stands in for the platform: calls a service method by factory, service and method name.
package kd.bos.service;

public interface DispatchService {

    Object invoke(String factoryName, String serviceName, String methodName, Object... args);
}
