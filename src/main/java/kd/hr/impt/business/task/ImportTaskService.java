package kd.hr.impt.business.task;

/**
 * @Description 导入任务服务类
 */
public class ImportTaskService {
}
