/* Stand-in for the host platform's delete service: removes stored rows by id or by filter. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.datamanager.MemoryDataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : MemoryDataStore.find(entityName, filters)) {
            pks.add(row.getPkValue());
        }
        return MemoryDataStore.remove(entityName, pks);
    }

    public static int delete(String entityName, Object[] pks) {
        return MemoryDataStore.remove(entityName, Arrays.asList(pks));
    }
}
