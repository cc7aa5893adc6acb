/* Stand-in for the HR library's template type enum: IMPT (import) and EXPT (export) codes as stored in tmpltype. */
package kd.hr.hies.common.enu;

public enum TemplateTypeEnum {
    IMPT("IMPT"),
    EXPT("EXPT");

    private final String code;

    TemplateTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
