/* Stand-in for the host platform's base-data control service: an entity is org-controlled when its metadata has a use-org or create-org field; filters select the rows of that org. */
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static Boolean checkBaseDataCtrl(String entityName) {
        return orgField(entityName) != null;
    }

    /** Rows usable by the org: those whose use-org (or create-org) is the org; every row when the entity is not org-controlled. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        String orgField = orgField(entityName);
        return orgField == null ? new QFilter("1", "=", 1) : new QFilter(orgField, "=", orgId);
    }

    private static String orgField(String entityName) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        if (type.getProperty("useorg") != null) {
            return "useorg";
        }
        return type.getProperty("createorg") != null ? "createorg" : null;
    }
}
