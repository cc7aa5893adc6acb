/* Stand-in for the host platform's parameter reader: bill parameters and public parameters kept in memory (none by default). */
package kd.bos.param;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ParameterReader {
    private static final Map<String, DynamicObject> billParameters = new HashMap<>();
    private static final Map<String, Object> publicParameters = new HashMap<>();

    public static void setBillParameter(String formId, DynamicObject parameter) {
        billParameters.put(formId, parameter);
    }

    public static void setPublicParameter(String key, Object value) {
        publicParameters.put(key, value);
    }

    public static void reset() {
        billParameters.clear();
        publicParameters.clear();
    }

    public static DynamicObject getBillParameter(String formId) {
        return billParameters.get(formId);
    }

    public static Map<String, Object> loadPublicParameterFromCache() {
        return new HashMap<>(publicParameters);
    }
}
