/*
 * The validation steps of an import, run in order of getOrder, each with its built-in handler
 * class (blank for the step that has only custom handlers).
 */
package kd.hr.impt.common.enu;

public enum ValidatorEnum {
    MUST_FILL_IN_VALIDATOR(10, "kd.hr.impt.core.validate.MustFillInValidator"),
    DATA_FORMAT_VALIDATOR(20, "kd.hr.impt.core.validate.DataFormatValidator"),
    EXISTS_VALIDATOR(40, "kd.hr.impt.core.validate.ExistsValidator"),
    CONTROLLED_BD_PERM_VALIDATOR(50, "kd.hr.impt.core.validate.ControlledBDPermValidator"),
    DATA_RULE_PERM_VALIDATOR(60, "kd.hr.impt.core.validate.DataRulePermValidator"),
    CUSTOM_VALIDATOR(70, "");

    private final int order;
    private final String className;

    ValidatorEnum(int order, String className) {
        this.order = order;
        this.className = className;
    }

    public int getOrder() {
        return order;
    }

    public String getClassName() {
        return className;
    }
}
