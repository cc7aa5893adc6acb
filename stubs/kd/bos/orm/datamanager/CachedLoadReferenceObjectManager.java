/* Stand-in for the host platform's reference-object cache switch: only remembers the per-thread flag (there is no cache to bypass here). */
package kd.bos.orm.datamanager;

public class CachedLoadReferenceObjectManager {

    private static final ThreadLocal<Boolean> DISABLED = ThreadLocal.withInitial(() -> Boolean.FALSE);

    public static void disableRefBasedataCache(boolean disable) {
        DISABLED.set(disable);
    }

    public static boolean isRefBasedataCacheDisabled() {
        return DISABLED.get();
    }
}
