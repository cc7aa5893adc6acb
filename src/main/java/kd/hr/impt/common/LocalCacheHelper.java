/* The module's local cache: one process-wide map, e.g. page ids kept per root page and tab. */
package kd.hr.impt.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalCacheHelper {
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    public static Map<String, Object> getLocalCache() {
        return CACHE;
    }
}
