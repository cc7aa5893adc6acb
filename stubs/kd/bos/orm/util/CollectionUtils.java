/* Stand-in for the host ORM's collection utilities: null-safe emptiness checks. */
package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return kd.bos.util.CollectionUtils.isEmpty(c);
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return kd.bos.util.CollectionUtils.isEmpty(m);
    }
}
