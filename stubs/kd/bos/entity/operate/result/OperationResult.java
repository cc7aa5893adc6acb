/* Stand-in for the host platform's operation result: success flag, saved pks and the validation errors. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResultCollection;

/**
 * Starts successful with empty pk and validation lists; the success flag never reads the
 * validation errors, and both error getters return a new list of all of them.
 */
public class OperationResult {

    private boolean success = true;
    private String message;
    private int billCount;
    private List<Object> successPkIds = new ArrayList<>();
    private ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(ValidateResultCollection validateResult) {
        this.validateResult = validateResult;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return new ArrayList<>(validateResult.getAllErrorInfo());
    }

    public List<IOperateInfo> getAllErrorInfo() {
        return getAllErrorOrValidateInfo();
    }
}
