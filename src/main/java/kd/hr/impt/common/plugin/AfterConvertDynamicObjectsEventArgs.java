/*
 * Holds the parsed bill data list and a map from a string key to DynamicObject arrays for the
 * event after data packages become dynamic objects; both stay null until their setters run. No
 * constructor is declared, so the implicit one calls the base class's no-argument constructor.
 * initIdAndbillDataMap indexes the list it is given and touches neither field.
 */
package kd.hr.impt.common.plugin;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.dto.ImportBillData;
import kd.sdk.annotation.SdkPublic;

/**
 * 数据包转为动态对象后事件参数
 *
 */
@SdkPublic(scriptName = "数据包转为动态对象后事件参数")
public class AfterConvertDynamicObjectsEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = 7068020882354620055L;

    private List<ImportBillData> importBillDatas;
    private Map<String, DynamicObject[]> dynamicObjects;

    public List<ImportBillData> getImportBillDatas() {
        return importBillDatas;
    }

    public void setImportBillDatas(List<ImportBillData> importBillDatas) {
        this.importBillDatas = importBillDatas;
    }

    public Map<String, DynamicObject[]> getDynamicObjects() {
        return dynamicObjects;
    }

    public void setDynamicObjects(Map<String, DynamicObject[]> dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    /**
     * 初始化单据ID到单据数据的映射
     *
     * @return Map<Object, ImportBillData>
     */
    public Map<Object, ImportBillData> initIdAndbillDataMap(List<ImportBillData> tempBilldatas) {
        // Sizing the map to the list length avoids rehashing while it fills; a null list throws
        // here.
        Map<Object, ImportBillData> idAndbillDataMap = Maps.newHashMapWithExpectedSize(tempBilldatas.size());
        // Keyed by getPkId, so the later item wins on a duplicate id: ids 1, 2, 1 give a two-entry
        // map whose key 1 points to the third item.
        tempBilldatas.forEach(item -> idAndbillDataMap.put(item.getPkId(), item));
        return idAndbillDataMap;
    }

}
