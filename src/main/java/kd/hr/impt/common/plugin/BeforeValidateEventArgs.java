/*
 * Gives the bill data list and the import context to the event before validation; setBillDatas can
 * replace the list set in the constructor.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 数据校验前事件参数
 *
 */
@SdkPublic(scriptName = "数据校验前事件参数")
public class BeforeValidateEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = -3518582724481334797L;

    /**
     * Held by reference, not copied, so the object keeps whatever list it was last given.
     */
    private List<ImportBillData> billDatas;

    public BeforeValidateEventArgs(ImportContext context, List<ImportBillData> billDatas) {
        super(context);
        this.billDatas = billDatas;
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }

    public void setBillDatas(List<ImportBillData> billDatas) {
        this.billDatas = billDatas;
    }
}
