/*
 * Passes the import context, the temporarily stored data per entity key and the import log to the
 * event after temporary storage; all three are fixed in the constructor and have no setters.
 */
package kd.hr.impt.common.plugin;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportLog;
import kd.sdk.annotation.SdkPublic;

/**
 * 数据包临时存储后事件参数
 */
@SdkPublic(scriptName = "数据包临时存储后事件参数")
public class AfterDataTempStoreArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = -531156960410140639L;

    //实体标识，实体数据的内存算法集合
    private Map<String, DataSet> datas;

    private ImportLog importLog;

    /**
     * Stores the caller's map and log references as given, so changes made through getDatas reach
     * the caller's map.
     */
    public AfterDataTempStoreArgs(ImportContext context, Map<String, DataSet> datas, ImportLog importLog) {
        super(context);
        this.datas = datas;
        this.importLog = importLog;
    }

    public Map<String, DataSet> getDatas() {
        return datas;
    }

    public ImportLog getImportLog() {
        return importLog;
    }
}
