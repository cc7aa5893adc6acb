/* Stand-in for the host platform's service factory: interfaces map to their local implementation, classes are instantiated. */
package kd.bos.service;

import kd.bos.inte.api.IInteService;
import kd.bos.inte.service.InteServiceImpl;

public class ServiceFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        if (clazz == IInteService.class) {
            return (T) new InteServiceImpl();
        }
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No service for " + clazz.getName(), e);
        }
    }
}
