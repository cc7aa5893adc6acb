/* Stand-in for the HR library's import/export constants. */
package kd.hr.hies.common.constant;

public class HIESConstant {
    public static final String LINE_SEPARATOR = "\n";
    public static final String TEMPLATE_ENTITY = "hies_diaetplconf";
    public static final String SYS_PARAM_ENTITY = "hies_diaesysparam";
    public static final String TASK_ENTITY = "hies_taskinfo";
    public static final String SPLIT = "#";
    /** Header rows above the data of an import sheet. */
    public static final int HEADER_ROW_COUNT = 5;

    private HIESConstant() {
    }
}
