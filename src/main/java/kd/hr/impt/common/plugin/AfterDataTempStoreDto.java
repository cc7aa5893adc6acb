/*
 * Has the same shape as the temp-store event arguments but carries no import log and no SdkPublic
 * annotation. It keeps the context both in the base class and in its own field, which
 * getImportContext reads.
 */
package kd.hr.impt.common.plugin;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.hr.impt.common.dto.ImportContext;

/**
 * 数据包临时存储后事件参数
 */
public class AfterDataTempStoreDto extends ImportBaseEventArgs {

    private static final long serialVersionUID = 1619459463800535704L;

    // 实体标识，实体数据的内存算法集合
    private Map<String, DataSet> datas;

    private ImportContext importContext;

    public AfterDataTempStoreDto(ImportContext importContext, Map<String, DataSet> datas) {
        super(importContext);
        this.datas = datas;
        this.importContext=importContext;
    }

    public ImportContext getImportContext() {
        return importContext;
    }

    public Map<String, DataSet> getDatas() {
        return datas;
    }
}
