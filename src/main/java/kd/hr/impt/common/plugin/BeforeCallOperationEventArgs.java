/*
 * Fired before one group of converted objects is saved through its operation: plug-ins may change
 * the operation number and the operate option used per entity.
 */
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;

/**
 * The caller fills the group, bills, objects and per-entity maps before firing. Plug-ins then
 * change the operation numbers or options, either through the maps returned by the getters or by
 * setting new maps.
 */
public class BeforeCallOperationEventArgs extends ImportBaseEventArgs {
    private static final long serialVersionUID = 1L;

    private String groupName;
    /**
     * Transient fields (the bill list, the objects and the operate options) are skipped by Java
     * serialization, so a deserialized copy has them null. groupName and submitOPs are serialized.
     */
    private transient List<ImportBillData> importBillDatas;
    private transient DynamicObject[] dynamicObjects;
    private Map<String, String> submitOPs;
    private transient Map<String, OperateOption> operateOptions;

    public BeforeCallOperationEventArgs(ImportContext context) {
        super(context);
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public List<ImportBillData> getImportBillDatas() {
        return importBillDatas;
    }

    public void setImportBillDatas(List<ImportBillData> importBillDatas) {
        this.importBillDatas = importBillDatas;
    }

    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects;
    }

    public void setDynamicObjects(DynamicObject[] dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    public Map<String, String> getSubmitOPs() {
        return submitOPs;
    }

    public void setSubmitOPs(Map<String, String> submitOPs) {
        // Stores the given map reference, so edits a plug-in makes to the map from getSubmitOPs
        // land in the same map the caller passed in.
        this.submitOPs = submitOPs;
    }

    public Map<String, OperateOption> getOperateOptions() {
        return operateOptions;
    }

    /**
     * Operate options are keyed by entity like submitOPs, but this map is transient and is not
     * serialized.
     */
    public void setOperateOptions(Map<String, OperateOption> operateOptions) {
        this.operateOptions = operateOptions;
    }
}
