/* Stand-in for the host platform's save service: assigns ids where missing and stores copies of the objects in memory. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.datamanager.MemoryDataStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            MemoryDataStore.put(obj);
        }
        return objs;
    }

    public static Object[] save(DynamicObject[] objs, OperateOption option) {
        return save(objs);
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }

    public static void update(DynamicObject obj) {
        save(new DynamicObject[]{obj});
    }
}
