/* Stand-in for the HR library's import/export constants. */
package kd.hr.hies.common.constant;

public class HIESConstant {
    public static final String LINE_SEPARATOR = "\n";
    public static final String SYS_PARAM_ENTITY = "hies_diaesysparam";

    private HIESConstant() {
    }
}
