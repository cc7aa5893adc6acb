package kd.hr.impt.business.task;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hies.common.enu.OprType;
import kd.hr.impt.common.dto.ImportLog;

/**
 * @Description 导入任务服务类
 */
public class ImportTaskService {

    /** Stores the hies_taskinfo record of a finished import run for the current user; returns its id. */
    public static Long saveImportTask(DynamicObject tpl, String filePath, ImportLog log) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("hies_taskinfo");
        task.set("creator", RequestContext.get().getCurrUserId());
        task.set("oprtype", OprType.IMPORT.getValue());
        task.set("tpl", tpl);
        task.set("file", filePath);
        task.set("totalcount", log.getTotalCount());
        task.set("successcount", log.getSuccessCount());
        SaveServiceHelper.save(new DynamicObject[]{task});
        return task.getLong("id");
    }
}
