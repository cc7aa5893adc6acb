/* Fired before an uploaded template is checked: plug-ins name, per entity, the columns the check ignores. */
package kd.hr.impt.common.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeforeTemplateValidateEventArgs extends ImportBaseEventArgs {
    private static final long serialVersionUID = 1L;

    private Map<String, List<String>> ignoreValidateMap = new HashMap<>();

    public BeforeTemplateValidateEventArgs(String extParams) {
        super(extParams);
    }

    public Map<String, List<String>> getIgnoreValidateMap() {
        return ignoreValidateMap;
    }

    public void setIgnoreValidateMap(Map<String, List<String>> ignoreValidateMap) {
        this.ignoreValidateMap = ignoreValidateMap;
    }
}
