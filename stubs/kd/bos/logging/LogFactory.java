/* Stand-in for the host platform's log factory: hands out named loggers. */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getName());
    }

    public static Log getLog(String name) {
        return new Log(name);
    }
}
