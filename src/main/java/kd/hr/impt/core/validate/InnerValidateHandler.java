/*
 * Base of the built-in validators: they get the shared DataValidateParams before validating and
 * use the helpers below to build base-data lookup keys and to name the cell of an error.
 */
package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.hr.impt.common.util.ImportUtil;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.dto.DataValidateParams;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

public abstract class InnerValidateHandler extends AbstractValidateHandler {
    private DataValidateParams dataValidateParams;

    public void setCustomParams(DataValidateParams dataValidateParams) {
        this.dataValidateParams = dataValidateParams;
    }

    public DataValidateParams getDataValidateParams() {
        return dataValidateParams;
    }

    /**
     * Lookup key of a base data value given in the file: its number, name or id as the template's
     * import format says ("number_name" joins number and name with '#'); null when that part is
     * missing.
     */
    protected Object getPutWhereKey(JSONObject valueJson, String baseDataFormat, Map<String, Object> bdFieldMainPropName) {
        if (valueJson == null) {
            return null;
        }
        return buildKey(key -> valueJson.get(key), baseDataFormat, bdFieldMainPropName);
    }

    /** Same key built from a loaded base data object, prefixed with customKey. */
    protected Object getPutWhereKey(DynamicObject dy, String customKey, String baseDataFormat, Map<String, Object> bdFieldMainPropName) {
        Object key = buildKey(prop -> dy.getDataEntityType().getProperties().containsKey(prop) ? dy.get(prop) : null,
                baseDataFormat, bdFieldMainPropName);
        if (key == null || customKey == null || customKey.isEmpty()) {
            return key;
        }
        return customKey + key;
    }

    private Object buildKey(java.util.function.Function<String, Object> getter, String baseDataFormat, Map<String, Object> mainProp) {
        String numberProp = mainProp == null ? "number" : (String) mainProp.getOrDefault("number", "number");
        String nameProp = mainProp == null ? "name" : (String) mainProp.getOrDefault("name", "name");
        Object value;
        if ("name".equalsIgnoreCase(baseDataFormat)) {
            value = getter.apply(nameProp);
        } else if ("id".equalsIgnoreCase(baseDataFormat)) {
            value = getter.apply("id");
        } else if ("number_name".equalsIgnoreCase(baseDataFormat)) {
            Object number = getter.apply(numberProp);
            Object name = getter.apply(nameProp);
            value = number == null || name == null ? null : ImportUtil.valueText(number) + '#' + ImportUtil.valueText(name);
        } else {
            value = getter.apply(numberProp);
        }
        if (value == null) {
            return null;
        }
        String text = ImportUtil.valueText(value);
        return text.isEmpty() ? null : text;
    }

    /** Column key of a base data field as in row 3 of the sheet, e.g. "dept.number". */
    protected String getFieldKey(String propName, String baseDataFormat, Map<String, Object> bdFieldMainPropName) {
        if ("id".equalsIgnoreCase(baseDataFormat)) {
            return propName + ".id";
        }
        String attr = "name".equalsIgnoreCase(baseDataFormat) ? "name" : "number";
        Object prop = bdFieldMainPropName == null ? null : bdFieldMainPropName.get(attr);
        return propName + '.' + (prop == null ? attr : prop);
    }

    /** Column letter of a field key (or of the first column of that field); "" when not in the sheet. */
    protected String getCellIndex(String fieldKey, String entityNumber) {
        Map<String, String> cells = dataValidateParams.getCellIndexOfEntities(entityNumber);
        if (cells == null || fieldKey == null) {
            return "";
        }
        for (Map.Entry<String, String> entry : cells.entrySet()) {
            if (fieldKey.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        String levelOne = ImportUtil.getLevelOneKey(fieldKey);
        for (Map.Entry<String, String> entry : cells.entrySet()) {
            if (levelOne.equals(ImportUtil.getLevelOneKey(entry.getValue()))) {
                return entry.getKey();
            }
        }
        return "";
    }

    /** Column title of a column letter; "" when unknown. */
    protected String getCellName(String cellIndex, String entityNumber) {
        Map<String, String> names = dataValidateParams.getCellNameIndexOfEntities(entityNumber);
        if (names == null || cellIndex == null) {
            return "";
        }
        String name = names.get(cellIndex);
        return name == null ? "" : name;
    }

    /**
     * Ids of the main business units the user may use for the entity, cached in the container;
     * [-2] means the user has all of them.
     */
    protected List<Long> getPermMainBU(BaseDataContainer baseDataContainer, MainEntityType entityType, String entityNumber) {
        List<Long> permBU = baseDataContainer.getPermBU(entityNumber);
        if (permBU == null) {
            List<Long> ids = DataValidateServiceHelper.getPermMainBU(entityNumber, entityType.getAppId());
            permBU = ids == null ? Collections.singletonList(-2L) : new ArrayList<>(ids);
            if (permBU.isEmpty()) {
                permBU.add(-1L);
            }
            baseDataContainer.setPermBU(entityNumber, permBU);
        }
        return permBU;
    }
}
