/* Stand-in for the host platform's after-operation event: the operation as source. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.operate.AbstractOperate;

public class AfterDoOperationEventArgs extends EventObject {
    public AfterDoOperationEventArgs(Object source) {
        super(source);
    }

    public String getOperateKey() {
        return ((AbstractOperate) getSource()).getOperateKey();
    }
}
