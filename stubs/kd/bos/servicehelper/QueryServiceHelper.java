/* Stand-in for the host platform's query service: plain rows (selected names as properties) of stored entity data, as collections or data sets. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.datamanager.MemoryDataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String> names = new ArrayList<>();
        MemoryDataStore.parseFields(selectFields).forEach(f -> names.add(f[1]));
        List<Map<String, Object>> rows = MemoryDataStore.select(entityName, selectFields, filters, orderBy, top);
        DynamicObjectType type = plainType(entityName, names);
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Map<String, Object> row : rows) {
            DynamicObject obj = (DynamicObject) type.createInstance();
            row.forEach(obj::set);
            result.add(obj);
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !MemoryDataStore.find(entityName, filters).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return MemoryDataStore.get(entityName, pk) != null;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String> names = new ArrayList<>();
        MemoryDataStore.parseFields(selectFields).forEach(f -> names.add(f[1]));
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> row : MemoryDataStore.select(entityName, selectFields, filters, orderBy, top)) {
            rows.add(new Row(row));
        }
        return new DataSet(names, rows);
    }

    /** A type whose properties are the selected names, for the plain result rows. */
    private static DynamicObjectType plainType(String entityName, List<String> names) {
        // Each selected name becomes an untyped Object property in this stub, whereas the
        // platform's query rows keep each field's own type.
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (String name : names) {
            type.registerSimpleProperty(name, Object.class, null);
        }
        return type;
    }
}
