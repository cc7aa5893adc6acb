/*
 * Applies data-permission rules to imported bills. For each entity's JSON (main object or entry
 * rows), handleDataJson fetches the rule expression for that entity and the permission status of
 * the row's operation type. A "1=1" rule passes, a "1!=1" rule fails, and any other rule is
 * evaluated with FormulaEngine on variable values taken from the imported JSON, or from the stored
 * record for delete templates. After that, hasF7BdPermit collects base-data field keys whose ids
 * are outside the container's permitted set, and each such field gets a cell-level error 24.
 */
package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.property.EntryProp;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据规则校验：执行数据规则，取值包括主表字段和分录字段；并校验基础资料字段值的数据规则
 */
public final class DataRulePermValidator extends InnerValidateHandler {
    private static final Log LOGGER = LogFactory.getLog(DataRulePermValidator.class);

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.DEFAULT;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }
        if (!isEnable()) {
            // 控制开关
            return;
        }
        // Stored records keyed by bill primary key; only validateOfDelType reads them.
        Map<Object, DynamicObject> existsEntityDyMap =
                getDataValidateParams().getBaseDataContainer().getExistsEntityDyMap();
        for (ImportBillData billData : billDataList) {
            billData.getData().forEach((key, value) -> {
                if (value instanceof JSONArray) {
                    for (Object json : (JSONArray) value) {
                        // Each entry row is checked on its own against the same stored record,
                        // which is null when the bill has no pkId.
                        handleDataJson(key, (JSONObject) json, importLog, billData,
                                (billData.getPkId() == null ? null : existsEntityDyMap.get(billData.getPkId())));
                    }
                } else {
                    handleDataJson(key, (JSONObject) value, importLog, billData,
                            (billData.getPkId() == null ? null : existsEntityDyMap.get(billData.getPkId())));
                }
            });

            // 基础资料值数据规则校验
            Set<String> errorFields = hasF7BdPermit(billData);
            // One error per field key: a field failing in several rows is reported once, at the
            // cell resolved from the key in the main entity.
            if (CollectionUtils.isNotEmpty(errorFields)) {
                errorFields.forEach(field -> {
                    String cellIndex = getCellIndex(field, billData.getMainEntityId());
                    DataValidateServiceHelper.writeRowErrorLog(24, importLog, billData.getSheetName(),
                            billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), cellIndex,
                            getCellName(cellIndex, billData.getMainEntityId()));
                });
            }
        }
    }

    private void handleDataJson(String entityId, JSONObject dataJson, ImportLog importLog, ImportBillData billData,
            DynamicObject existsEntityDy) {
        // A row-level $opType overrides the bill's operation type, so rows of one bill can be
        // checked under different permission statuses.
        String opType = dataJson.containsKey("$opType") ? dataJson.getString("$opType")
                : billData.getOpType();

        BOSExpression bosExpression = getDataValidateParams().getEntity2DataRuleScript(entityId,
                DataValidateServiceHelper.getPermissionStatus(opType));
        // A missing rule or the literal "1=1" means unrestricted, and the row passes without
        // evaluation.
        if (bosExpression == null || "1=1".equals(bosExpression.getExpression())) {
            return;
        }
        // 数据规则校验
        String dataRuleScript = bosExpression.getExpression();
        // A mutable holder, because the helpers set the result and validateOfDelType sets it
        // inside a lambda, where a local boolean cannot be reassigned.
        AtomicBoolean validateResult = new AtomicBoolean(true);

        // The literal "1!=1" rejects the row without evaluation.
        if ("1!=1".equals(dataRuleScript)) {
            validateResult.set(false);
        } else {
            Set<String> vars = bosExpression.getVars();
            Map<String, Object> varValues = new HashMap<>(vars.size());
            LOGGER.info("DataRulePermValidator_handleDataJson(),entityId:{},isError:{},bosExpression：{}", entityId,
                    bosExpression.isError(), bosExpression.toString());
            // An erroneous or blank expression returns without any error, so the row passes.
            if (bosExpression.isError() || StringUtils.isBlank(bosExpression.toString())) {
                return;
            }
            // 删除模板，从在库数据中取值
            if (getDataValidateParams().isDeleteTemplate()) {
                // Delete templates log code 10 and return early so that code 11 is not also
                // written.
                validateOfDelType(existsEntityDy, bosExpression, validateResult, vars, varValues);
                if (validateResult.get() == false) {
                    DataValidateServiceHelper.writeRowErrorLog(10, importLog, billData.getSheetName(),
                            billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex());
                    return;
                }
            } else {
                validateOfCommonType(dataJson, billData, bosExpression, validateResult, vars, varValues);
            }
        }
        if (validateResult.get() == false) {
            DataValidateServiceHelper.writeRowErrorLog(11, importLog, billData.getSheetName(), billData.getStartIndex(),
                    billData.getEndIndex(), billData.getStartIndex());
        }
    }

    private void validateOfCommonType(JSONObject dataJson, ImportBillData billData, BOSExpression bosExpression,
            AtomicBoolean validateResult, Set<String> vars, Map<String, Object> varValues) {
        // Fills variables from main-table fields first; entry values, if any, are later laid over
        // these.
        dataJson.entrySet().forEach((entry) -> {
            putMatchingVarValues(vars, varValues, entry);
        });
        // An entry array counts as a source when its first row contains any rule variable; this
        // key match is case-sensitive, unlike putMatchingVarValues below.
        List<Object> collects = dataJson.values().stream().filter(value -> {
            return value instanceof JSONArray && vars.stream()
                    .anyMatch(key -> ((JSONArray) value).getJSONObject(0).containsKey(key));
        }).collect(Collectors.toList());
        // 判断是否是多个分录的字段组合
        if (collects.size() > 1) {
            // 这种情况数据规则配置错误
            LOGGER.warn("DataRulePermValidator_validateOfCommonType() sheetName:{},index:{} warn:{},",
                   billData.getSheetName(),billData.getStartIndex(),
                    ResManager.loadKDString( "数据规则配置错误，控制字段不允许来自于多个单据体。", "DataRulePermValidator_1",
                            "hrmp-hies-import"));
        } else {
            // With one entry source, each row's values are merged into varValues and the rule is
            // evaluated per row; the first false stops the loop. Example: 3 rows with the second
            // failing sets false and leaves the third unevaluated. With no entry source, the rule
            // is evaluated once on main values, provided getExpr is non-null.
            if (collects.size() == 1) {
                // 这个表达式（规则）用分录字段校验的。有一条分录没有则直接失败。
                JSONArray entryJson = (JSONArray) collects.get(0);
                for (int index = 0; index < entryJson.size(); index++) {
                    entryJson.getJSONObject(index).entrySet().forEach(entry -> {
                        putMatchingVarValues(vars, varValues, entry);
                    });
                    // The formula result is cast to Boolean, so the rule must evaluate to a
                    // boolean.
                    if (!(Boolean) FormulaEngine.execExcelFormula(bosExpression.getExpr(), varValues)) {
                        validateResult.set(false);
                        break;
                    }
                }
            } else if (bosExpression.getExpr() != null
                    && !(Boolean) FormulaEngine.execExcelFormula(bosExpression.getExpr(), varValues)) {
                validateResult.set(false);
            }
        }
    }

    /**
     * 校验基础资料值数据规则
     */
    private Set<String> hasF7BdPermit(ImportBillData billData) {
        // 记录错误的基础资料字段的key
        Set<String> errorFields = new HashSet<>(16);
        // Holds single base-data JSONObjects and JSONArrays for multi-value fields.
        JSONObject allBaseDataJson = billData.getAllBaseDataJson();
        for (Object basedata : allBaseDataJson.values()) {
            if (basedata instanceof JSONObject) {
                String errorF7BdKey = getErrorF7BdKey((JSONObject) basedata, billData);
                if (StringUtils.isNotEmpty(errorF7BdKey)) {
                    errorFields.add(errorF7BdKey);
                }
            } else if (basedata instanceof JSONArray) {
                // Every element of a multi-value field is checked, and any failing element marks
                // the field.
                JSONArray jsonArray = (JSONArray) basedata;
                jsonArray.forEach(item -> {
                    String errorF7BdKey = getErrorF7BdKey((JSONObject) item, billData);
                    if (StringUtils.isNotEmpty(errorF7BdKey)) {
                        errorFields.add(errorF7BdKey);
                    }
                });
            }
        }
        return errorFields;
    }

    private String getErrorF7BdKey(JSONObject basedata, ImportBillData billData) {
        BaseDataContainer baseDataContainer = getDataValidateParams().getBaseDataContainer();
        // Permitted ids are keyed by the bill's main entity and the value's base-data entity; a
        // null set means no rule applies and the value passes.
        Set<Long> dataRulePermBasedata =
                baseDataContainer.getDataRulePermBasedata(billData.getMainEntityId(), basedata.getString("$basedataentity"));

        // Returns the field key when the id is outside the permitted set, e.g. set {5, 6} with id
        // 7 returns the key; otherwise returns null.
        if (dataRulePermBasedata != null && !dataRulePermBasedata.contains(basedata.getLong("id"))) {
            return basedata.getString("$basedataFieldKey");
        }
        return null;
    }

    private void validateOfDelType(DynamicObject existsEntityDy, BOSExpression bosExpression,
            AtomicBoolean validateResult, Set<String> vars, Map<String, Object> varValues) {
        // Without a stored record the result stays true, so the row passes.
        if (existsEntityDy == null) {
            return;
        }
        // Copy of vars from which the variables found on the main table are removed, leaving those
        // to be read from entries.
        List<String> varsTemp = Lists.newArrayListWithExpectedSize(vars.size());
        varsTemp.addAll(vars);
        // 先从主表字段取值
        vars.stream().filter((key) -> {
            // Only the first segment of a dotted variable is checked, so "org.name" is taken from
            // the main table when the record has an "org" property.
            return existsEntityDy.containsProperty(key.split("\\.")[0]);
        }).forEach(key -> {
            varValues.put(key, existsEntityDy.get(key));
            varsTemp.remove(key);
        });
        // If any variable is not on the main table, entry rows are searched. Example: vars {a,
        // e.b} with only a on the main table leaves varsTemp [e.b].
        if (varValues.size() < vars.size()) { // 从分录内取值
            List<ICollectionProperty> collectionProperties =
                    existsEntityDy.getDataEntityType().getProperties().getCollectionProperties(true);
            collectionProperties.stream().filter((prop) -> {
                return prop instanceof EntryProp;
            }).forEach((prop) -> {
                // An entry collection is used only if its first row has the first remaining
                // variable's leading segment; other entries are skipped.
                DynamicObjectCollection dynamicObjectCollection = existsEntityDy.getDynamicObjectCollection(prop.getName());
                // 存在该分录字段
                if (dynamicObjectCollection != null && dynamicObjectCollection.size() > 0
                        && dynamicObjectCollection.get(0)
                        .containsProperty(varsTemp.get(0).split("\\.")[0])) {
                    // Each entry row overwrites the remaining variables and is evaluated; the
                    // first false stops that collection's loop.
                    for (DynamicObject dy : dynamicObjectCollection) {
                        varsTemp.forEach(key -> {
                            varValues.put(key, dy.get(key));
                        });
                        if (!(Boolean) FormulaEngine.execExcelFormula(bosExpression.getExpr(), varValues)) {
                            validateResult.set(false);
                            break;
                        }
                    }
                }
            });
        } else { // 从主表字段取值
            // All variables were found on the main table, so the rule is evaluated once.
            if (!(Boolean) FormulaEngine.execExcelFormula(bosExpression.getExpr(), varValues)) {
                validateResult.set(false);
            }
        }
    }

    private void putMatchingVarValues(Set<String> vars, Map<String, Object> varValues, Map.Entry<String, Object> entry) {
        vars.forEach((tempKey) -> {
            // Matching ignores case. A dotted variable "a.b" takes property b of the JSONObject
            // stored under key a, e.g. "org.number" with key "ORG" reads the value's "number".
            if (tempKey.equalsIgnoreCase(entry.getKey())) {
                varValues.put(tempKey, entry.getValue());
            } else if (tempKey.contains(".") && tempKey.split("\\.")[0].equalsIgnoreCase(entry.getKey())) {
                varValues.put(tempKey, ((JSONObject) (entry.getValue())).get(tempKey.split("\\.")[1]));
            }
        });
    }
}
