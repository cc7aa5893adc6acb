/* Stand-in for the host platform's validation results of an operation: one ValidateResult per validator that reported errors. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * Success means no result was added, even one holding no errors.
 */
public class ValidateResultCollection {

    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public void addValidateError(ValidateResult result) {
        validateErrors.add(result);
    }

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> all = new ArrayList<>();
        validateErrors.forEach(r -> all.addAll(r.getAllErrorInfo()));
        return all;
    }

    public int getErrorCount() {
        return getAllErrorInfo().size();
    }

    public boolean isSuccess() {
        return validateErrors.isEmpty();
    }
}
