/*
 * Caches what validation of imported data has already looked up: base-data records keyed by entity
 * and import value or by id, permitted business-unit ids per entity, data-rule-filtered base-data
 * ids per parent and child entity, controlled base-data ids per entity and use-org, existing
 * entity objects, failed field values and main-org permission flags. Each cache is a two-key Guava
 * table or a map, read through getters and filled through add or set methods. The class itself
 * never removes entries. Several getters return the live collection, so changes made through them
 * alter the cache seen by every user of the same container.
 */
package kd.hr.impt.core.validate.dto;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

public  class BaseDataContainer {

    /**
     * 基础数据库中存在的数据(以baseEntityId为key)
     */
   private  Table<String, Object, List<DynamicObject> > basedataTable =
            HashBasedTable.create();

    /**
     * 以id为key，基础数据的信息
     */
    private  Table<String, Object, List<DynamicObject> > basedataIdTable =
            HashBasedTable.create();


    /**
     * Filled only by merging through addExistsEntityDyMap; as a ConcurrentHashMap it rejects null
     * keys and values.
     */
    private ConcurrentHashMap<Object, DynamicObject> existsEntityDyMap;

    /**
     * Replaced as a whole by its setter rather than merged.
     */
    private ConcurrentHashMap<String, Map<Object, Object>> validateFailedBillDataFieldVaues;

    /**
     * Keyed by whatever string setPermBU was given; the concurrent map throws NullPointerException
     * if asked to store a null list.
     */
    private Map<String, List<Long>> permBUMap = Maps.newConcurrentMap();

    /**
     * <父基础资料实体Id, <基础资料实体id,带权限过滤的基础资料ids>>
     */
    private Table<String, String, Set<Long>> dataRulePermBasedataTable = HashBasedTable.create();

    /**
     * Rows are entity numbers and columns are use-org ids, so each entity can keep a separate id
     * list per use-org.
     */
    private Table<String, Long, List<Long>> controlledBDPermTable = HashBasedTable.create();

    private  ConcurrentHashMap<String, Map<Object, Boolean>> mainOrgPerm;

    /**
     * The three concurrent maps are created here and the tables at declaration, so every cache
     * starts empty and never starts as null; 16 is only the initial capacity.
     */
    public BaseDataContainer(){
        existsEntityDyMap = new ConcurrentHashMap(16);
        validateFailedBillDataFieldVaues = new ConcurrentHashMap(16);
        mainOrgPerm = new ConcurrentHashMap(16);

    }
    /**
     * Returns null when no list was stored for the pair; BaseDataWrapping.buildBasicQFilter reads
     * null as "not cached" and queries that value again.
     */
    public List<DynamicObject>  getBaseDataDy(String baseEntityId,Object importValue) {
        return basedataTable.get(baseEntityId,importValue);
    }

    public void addBaseDataDy(String baseEntityId,Object importValue, List<DynamicObject> newDynamicObjects) {
        // Null or empty results are not stored, so a value that matched nothing stays a null miss
        // and is queried again later; for example, adding an empty list for ("x", "A01") still
        // leaves getBaseDataDy("x", "A01") null.
        if (newDynamicObjects == null || newDynamicObjects.size()==0)
            return;
        // A later put for the same entity and value replaces the earlier list.
        basedataTable.put(baseEntityId,importValue,newDynamicObjects);
    }

    public List<Long> getPermBU(String entityId) {
        return permBUMap.get(entityId);
    }

    public void setPermBU(String entityNumber,List<Long> permBU) {
        this.permBUMap.put(entityNumber,permBU);
    }

    /**
     * 获取数据权限过滤后的基础资料数据
     */
    public synchronized Set<Long> getDataRulePermBasedata(String parentEntityNum, String baseDataEntityNum) {
        // Null when no set was stored for this pair.
        return this.dataRulePermBasedataTable.get(parentEntityNum, baseDataEntityNum);
    }

    public synchronized void addDataRulePermBasedata(String parentEntityNum, String baseDataEntityNum, Set<Long> dataRulePermBasedata) {
        // Each batch adds the permitted ids among its own values to those of earlier batches.
        Set<Long> permitted = this.dataRulePermBasedataTable.get(parentEntityNum, baseDataEntityNum);
        if (permitted == null) {
            permitted = ConcurrentHashMap.newKeySet();
            this.dataRulePermBasedataTable.put(parentEntityNum, baseDataEntityNum, permitted);
        }
        permitted.addAll(dataRulePermBasedata);
    }

    /**
     * 缓存UseOrg支持基础资料范围类型控制的基础资料
     */
    public List<Long> getControlledBDPermTable(String entityNumber, Long useOrgId) {
        return controlledBDPermTable.get(entityNumber, useOrgId);
    }
    /**
     * Returns the live table, so entries put through it are visible to getControlledBDPermTable.
     */
    public Table<String, Long, List<Long>> getAllControlledBDPermTable(){
        return controlledBDPermTable;
    }

    public void setControlledBDPermTable(String entityNumber,Long useOrgId,List<Long> controlledBD) {
        this.controlledBDPermTable.put(entityNumber, useOrgId, controlledBD);
    }

    public List<DynamicObject> getBasedataIdTable(String basedataEntityNum, Object id) {
        return this.basedataIdTable.get(basedataEntityNum, id);
    }
    public void setBasedataIdTable(String basedataEntityNum, Object id,List<DynamicObject> dy) {
        this.basedataIdTable.put(basedataEntityNum,id,dy);
    }

    public Map<Object, DynamicObject> getExistsEntityDyMap() {
        return existsEntityDyMap;
    }

    public void addExistsEntityDyMap(Map<Object, DynamicObject> existsEntityDyMap) {
        // Merges into the existing map; a key already present is overwritten by the incoming
        // entry.
        this.existsEntityDyMap.putAll(existsEntityDyMap);
    }

    public ConcurrentHashMap<String, Map<Object, Object>> getValidateFailedBillDataFieldVaues() {
        return validateFailedBillDataFieldVaues;
    }

    /**
     * Swaps the whole map, so references obtained earlier from the getter keep pointing at the old
     * one.
     */
    public void setValidateFailedBillDataFieldVaues(ConcurrentHashMap<String, Map<Object, Object>> validateFailedBillDataFieldVaues) {
        this.validateFailedBillDataFieldVaues = validateFailedBillDataFieldVaues;
    }

    public Table<String, Object, List<DynamicObject>> getBasedataTable() {
        return basedataTable;
    }
    public Table<String, Object, List<DynamicObject>> getBasedataIdTable() {
        return this.basedataIdTable;
    }

    public  ConcurrentHashMap<String, Map<Object, Boolean>> getMainOrgPerm() {
        return mainOrgPerm;
    }

    public void setMainOrgPerm( ConcurrentHashMap<String, Map<Object, Boolean>> mainOrgPerm) {
        this.mainOrgPerm = mainOrgPerm;
    }
}
