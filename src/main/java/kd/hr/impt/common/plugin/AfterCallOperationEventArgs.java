/*
 * Carries the import context into the event raised after a business operation is called, along
 * with that call's OperationResult, which stays null until setResult stores it.
 */
package kd.hr.impt.common.plugin;

import kd.bos.entity.operate.result.OperationResult;
import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 调用业务OP后事件参数
 */
@SdkPublic(scriptName = "调用业务OP后事件参数")
public class AfterCallOperationEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = 4236001283348353009L;
    private OperationResult result;

    public AfterCallOperationEventArgs(ImportContext context) {
        super(context);
    }

    public OperationResult getResult() {
        return result;
    }

    public void setResult(OperationResult result) {
        this.result = result;
    }
}
