/* Stand-in for the host platform's business-data loader: full typed copies of stored rows (base-data references refreshed), and new empty objects. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.datamanager.MemoryDataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return (DynamicObject) EntityMetadataCache.getDataEntityType(entityName).createInstance();
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    /**
     * selectProperties is ignored in this stub, so every property of each matching row is copied;
     * the platform loads only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        List<DynamicObject> result = new ArrayList<>();
        if (orderBy == null || orderBy.trim().isEmpty()) {
            for (DynamicObject row : MemoryDataStore.find(entityName, filters)) {
                result.add(MemoryDataStore.copy(row, type, true));
            }
        } else {
            List<Object> seen = new ArrayList<>();
            for (Map<String, Object> row : MemoryDataStore.select(entityName, "id", filters, orderBy, -1)) {
                Object pk = row.get("id");
                if (!seen.contains(pk)) {
                    seen.add(pk);
                    result.add(MemoryDataStore.copy(MemoryDataStore.get(entityName, pk), type, true));
                }
            }
        }
        if (top > 0 && result.size() > top) {
            result = result.subList(0, top);
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = MemoryDataStore.get(type.getName(), pk);
            if (row != null) {
                result.add(MemoryDataStore.copy(row, type, true));
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] objs = load(new Object[]{pk}, EntityMetadataCache.getDataEntityType(entityName));
        return objs.length == 0 ? null : objs[0];
    }

    /**
     * selectProperties is ignored here and the whole object is loaded, unlike the platform, which
     * loads just the listed properties.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objs = load(entityName, selectProperties, filters);
        return objs.length == 0 ? null : objs[0];
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return toMap(load(pks, EntityMetadataCache.getDataEntityType(entityName)));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return toMap(load(pks, type));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return toMap(load(entityName, null, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return toMap(load(entityName, selectProperties, filters));
    }

    private static Map<Object, DynamicObject> toMap(DynamicObject[] objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        Arrays.stream(objs).forEach(obj -> map.put(obj.getPkValue(), obj));
        return map;
    }
}
