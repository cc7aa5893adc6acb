/*
 * Base of every data validator run by DataValidateManager, built-in or registered by a plug-in in
 * beforeInitValidator. setValidatorRole says whether it runs before, with, after or instead of the
 * built-in step it is registered on, or not at all.
 */
package kd.hr.impt.core.validate;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;

public abstract class AbstractValidateHandler {
    private boolean enable = true;

    public abstract ValidatorOrderEnum setValidatorRole();

    /** Writes errors of failing rows to importLog; bills with row errors are dropped afterwards. */
    public abstract void validate(List<ImportBillData> billDataList, ImportLog importLog);

    public ValidatorOrderEnum getValidatorOrderEnum() {
        return setValidatorRole();
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
