/* Stand-in for the host platform's micro-service dispatcher: finds the service through <factoryPackage>.ServiceFactory.getService(name) and calls the method by reflection. */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    @SuppressWarnings("unchecked")
    public static <T> T invokeService(String factoryPackage, String appId, String serviceName, String methodName, Object... args) {
        Object[] params = args == null ? new Object[0] : args;
        try {
            Class<?> factory = Class.forName(factoryPackage + ".ServiceFactory");
            Object service = factory.getMethod("getService", String.class).invoke(null, serviceName);
            if (service == null) {
                throw new KDBizException("Service not found: " + serviceName);
            }
            // The call runs in-process: appId is ignored, and the first public method with the
            // right name and argument count is picked. The platform instead routes the call to the
            // named app's service.
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return (T) method.invoke(service, params);
                }
            }
            throw new KDBizException("Method not found: " + serviceName + "." + methodName);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new KDBizException(String.valueOf(cause));
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("Cannot invoke " + serviceName + "." + methodName + ": " + e);
        }
    }
}
