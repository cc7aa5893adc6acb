/* Stand-in for the host platform's result of one validator: the error messages it added. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * Success means no error info was added.
 */
public class ValidateResult {

    private String validatorKey;
    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();

    public String getValidatorKey() {
        return validatorKey;
    }

    public void setValidatorKey(String validatorKey) {
        this.validatorKey = validatorKey;
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        errorInfos.add(errorInfo);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errorInfos;
    }

    public boolean isSuccess() {
        return errorInfos.isEmpty();
    }
}
