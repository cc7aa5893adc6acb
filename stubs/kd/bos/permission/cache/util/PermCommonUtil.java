/* Stand-in for the host platform's permission helper: the org function id of an entity is its app id (the entity number when unknown). */
package kd.bos.permission.cache.util;

import kd.bos.entity.EntityMetadataCache;

public class PermCommonUtil {
    public static String getPermOrgFuncId(String entityNumber) {
        try {
            String appId = EntityMetadataCache.getDataEntityType(entityNumber).getAppId();
            return appId == null || appId.isEmpty() ? entityNumber : appId;
        } catch (RuntimeException e) {
            return entityNumber;
        }
    }
}
