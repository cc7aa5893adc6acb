/*
 * Fired before base data referenced by the imported rows (or listed in a template's dropdowns) is
 * queried: plug-ins may change the filters and select fields; the import also hands over the
 * rows, the per-record source conditions and its context.
 */
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.hr.hies.common.plugin.BaseBeforeQueryRefBdEventArgs;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImptPluginContext;

public class BeforeQueryRefBdEventArgs extends BaseBeforeQueryRefBdEventArgs {
    private static final long serialVersionUID = 1L;

    private List<ImportBillData> billDataList;
    private List<Map<String, Object>> sourceCondition;
    private ImptPluginContext context;
    private boolean importInvoke;

    public BeforeQueryRefBdEventArgs(String extParams, Map<String, Object> customParams, String entityId, String fieldId,
                                     String baseDataName, QFilter[] filters, Set<String> selectFields) {
        super(extParams, customParams, entityId, fieldId, baseDataName, filters, selectFields);
    }

    public List<ImportBillData> getBillDataList() {
        return billDataList;
    }

    public void setBillDataList(List<ImportBillData> billDataList) {
        this.billDataList = billDataList;
    }

    public List<Map<String, Object>> getSourceCondition() {
        return sourceCondition;
    }

    public void setSourceCondition(List<Map<String, Object>> sourceCondition) {
        this.sourceCondition = sourceCondition;
    }

    public ImptPluginContext getContext() {
        return context;
    }

    public void setContext(ImptPluginContext context) {
        this.context = context;
    }

    public boolean isImportInvoke() {
        return importInvoke;
    }

    public void setImportInvoke(boolean importInvoke) {
        this.importInvoke = importInvoke;
    }
}
