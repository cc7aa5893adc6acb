/* Stand-in for the HR library's operation service: runs an operation of one entity through the platform operation runner. */
package kd.hr.hbp.business.service.entity.operate.imp;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class HRMPOperationServiceImpl {
    private final String entityName;

    public HRMPOperationServiceImpl(String entityName) {
        this.entityName = entityName;
    }

    public OperationResult localInvokeOperation(String opKey, DynamicObject[] objs, OperateOption option) {
        return OperationServiceHelper.executeOperate(opKey, entityName, objs, option);
    }
}
