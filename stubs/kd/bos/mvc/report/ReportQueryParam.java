/* Stand-in for the host platform's report query parameter: its custom parameters. */
package kd.bos.mvc.report;

import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam {
    private Map<String, Object> customParam = new HashMap<>();

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }
}
