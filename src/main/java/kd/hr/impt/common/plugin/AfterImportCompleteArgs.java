/*
 * Reports totals for a finished import task: row counts, bill counts, bill validation counts and
 * the task id. All of these are filled through setters after construction.
 */
package kd.hr.impt.common.plugin;

import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 导入任务完成后事件参数
 *
 */
@SdkPublic(scriptName = "导入任务完成后事件参数")
public class AfterImportCompleteArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = -5938073051408389134L;

    /**
     * Each int counter reads 0 until its setter is called, and nothing here checks that finished
     * or successful counts stay within the totals.
     */
    private int totalRowCount;
    private int finishedRowCount;
    private int totalBillCount;
    private int finishedBillCount;
    private int successedBillCount;
    /**
     * The validation counters are set separately from finishedBillCount and successedBillCount,
     * and no value here is derived from another.
     */
    private int finishedValidateBillCount;
    private int successedValidateBillCount;
    /**
     * Boxed Long, so it reads null rather than 0 until setTaskPkId runs.
     */
    private Long taskPkId;

    public AfterImportCompleteArgs(ImportContext context) {
        super(context);
    }

    public int getTotalRowCount() {
        return totalRowCount;
    }

    /**
     * Setters accept any int, including negatives, with no range check.
     */
    public void setTotalRowCount(int totalRowCount) {
        this.totalRowCount = totalRowCount;
    }

    public int getFinishedRowCount() {
        return finishedRowCount;
    }

    public void setFinishedRowCount(int finishedRowCount) {
        this.finishedRowCount = finishedRowCount;
    }

    public int getTotalBillCount() {
        return totalBillCount;
    }

    public void setTotalBillCount(int totalBillCount) {
        this.totalBillCount = totalBillCount;
    }

    public int getFinishedBillCount() {
        return finishedBillCount;
    }

    public void setFinishedBillCount(int finishedBillCount) {
        this.finishedBillCount = finishedBillCount;
    }

    public int getSuccessedBillCount() {
        return successedBillCount;
    }

    public void setSuccessedBillCount(int successedBillCount) {
        this.successedBillCount = successedBillCount;
    }

    public int getFinishedValidateBillCount() {
        return finishedValidateBillCount;
    }

    public void setFinishedValidateBillCount(int finishedValidateBillCount) {
        this.finishedValidateBillCount = finishedValidateBillCount;
    }

    public int getSuccessedValidateBillCount() {
        return successedValidateBillCount;
    }

    public void setSuccessedValidateBillCount(int successedValidateBillCount) {
        this.successedValidateBillCount = successedValidateBillCount;
    }

    public Long getTaskPkId() {
        return taskPkId;
    }

    public void setTaskPkId(Long taskPkId) {
        this.taskPkId = taskPkId;
    }
}
