/*
 * Carries the bill data list and a list of QFilter query conditions for the event before entity
 * data is queried and loaded; both lists stay null until set.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 查询加载实体数据前事件
 *
 */
@SdkPublic(scriptName = "查询加载实体数据前事件")
public class BeforeLoadEntityEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = -8125320133537796795L;

    private List<ImportBillData> billDatas;
    /**
     * Held by reference, and setqFilters replaces the whole list rather than merging into it.
     */
    private List<QFilter> qFilters;

    public BeforeLoadEntityEventArgs(ImportContext context) {
        super(context);
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }

    public void setBillDatas(List<ImportBillData> billDatas) {
        this.billDatas = billDatas;
    }

    public List<QFilter> getqFilters() {
        return qFilters;
    }

    public void setqFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }
}
