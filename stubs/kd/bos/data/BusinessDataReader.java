/* Stand-in for the host platform's data reader: loads stored rows by id into objects of the given (possibly reduced) type. */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type, boolean loadReferenceData) {
        return BusinessDataServiceHelper.load(pks, type);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        DynamicObject[] objs = BusinessDataServiceHelper.load(new Object[]{pk}, type);
        return objs.length == 0 ? null : objs[0];
    }
}
