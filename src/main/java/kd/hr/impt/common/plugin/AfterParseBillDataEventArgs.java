/*
 * Wraps one parsed bill data object with the import context for the event after raw data is
 * parsed; setData lets a listener swap in another object.
 */
package kd.hr.impt.common.plugin;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 数据解析后事件参数
 */
@SdkPublic(scriptName = "原始数据解析后事件参数")
public class AfterParseBillDataEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = 8739368465488597475L;

    private ImportBillData data;

    public ImportBillData getData() {
        return data;
    }

    public void setData(ImportBillData data) {
        this.data = data;
    }

    public AfterParseBillDataEventArgs(ImportContext context, ImportBillData data) {
        super(context);
        this.data = data;
    }

}
