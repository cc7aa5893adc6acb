/*
 * Passes the validated bill data list and the import context to the event after validation; the
 * list is held by reference and setBillDatas replaces it.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 数据校验完成后事件参数
 *
 */
@SdkPublic(scriptName = "数据校验完成后事件参数")
public class AfterValidateEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = -8006667743964575827L;

    private List<ImportBillData> billDatas;

    public AfterValidateEventArgs(ImportContext context, List<ImportBillData> billDataList) {
        super(context);
        // No null check is made, so a null list passes straight through to getBillDatas.
        this.billDatas = billDataList;
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }

    public void setBillDatas(List<ImportBillData> billDatas) {
        this.billDatas = billDatas;
    }
}
