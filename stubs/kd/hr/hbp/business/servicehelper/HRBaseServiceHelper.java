/* Stand-in for the HR library's per-entity data helper: query/load/save/delete of one entity through the platform data services. */
package kd.hr.hbp.business.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class HRBaseServiceHelper {
    private String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /** A new empty object of the entity. */
    public DynamicObject generateEmptyDynamicObject() {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    /** Full objects of the entity matching the filters, with the given properties loaded. */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        // selectFields has no effect in this stub, because the load it calls copies every
        // property; the library's helper loads just the listed fields.
        return BusinessDataServiceHelper.load(entityName, selectFields, filters);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] objs = query(selectFields, filters);
        return objs.length == 0 ? null : objs[0];
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return queryOne(selectFields, filter == null ? null : new QFilter[]{filter});
    }

    public DynamicObject queryOne(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return loadDynamicObject(filter == null ? null : new QFilter[]{filter});
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, filters);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, null, filters);
    }

    /** Plain rows (selected names as properties) matching the filters. */
    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, selectFields, filters);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters).toArray(new DynamicObject[0]);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null);
    }

    /** Data set of the entity ordered by orderBy (paging arguments are not used by the callers: 0, 0). */
    public DataSet queryMultiEntityDataSet(String selectFields, QFilter[] filters, String orderBy, boolean distinct, int start, int limit) {
        return QueryServiceHelper.queryDataSet(getClass().getName(), entityName, selectFields, filters,
                orderBy == null || orderBy.isEmpty() ? null : orderBy);
    }

    public int count(String entity, QFilter[] filters) {
        return QueryServiceHelper.query(entity, "id", filters).size();
    }

    public Object[] save(DynamicObject[] objs) {
        return SaveServiceHelper.save(objs);
    }

    public Object saveOne(DynamicObject obj) {
        Object[] saved = SaveServiceHelper.save(new DynamicObject[]{obj});
        return saved.length == 0 ? null : saved[0];
    }

    public int deleteByFilter(QFilter[] filters) {
        return DeleteServiceHelper.delete(entityName, filters);
    }
}
