/*
 * Fired after an uploaded template was checked: the columns found per entity and the check's
 * message, which plug-ins may replace with their own.
 */
package kd.hr.impt.common.plugin;

import java.util.Collection;
import java.util.Map;

public class AfterTemplateValidateEventArgs extends ImportBaseEventArgs {
    private static final long serialVersionUID = 1L;

    private final Map<String, Collection<String>> entityFields;
    private String errorMsg;

    public AfterTemplateValidateEventArgs(String extParams, Map<String, Collection<String>> entityFields, String errorMsg) {
        super(extParams);
        this.entityFields = entityFields;
        this.errorMsg = errorMsg;
    }

    public Map<String, Collection<String>> getEntityFields() {
        return entityFields;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
