/*
 * Built-in check that every field the template marks as must-input has a value: main-entity fields
 * on the bill's first row, entry fields on each entry row.
 */
package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;

/**
 * Checks that each field listed as must-fill-in for an entity has a value in the bill data:
 * validate walks each bill's entity map, passes each JSON record (one object, or each element of
 * an array) to checkRecord, which checks the field on the record itself or on every row of the
 * entry that owns it, and writeError turns a miss into a row log named by the sheet's column
 * title. It uses the shared DataValidateParams, so setCustomParams must have run first. A field
 * found neither on the entity nor in any of its entries is skipped without an error.
 */
public class MustFillInValidator extends InnerValidateHandler {

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.DEFAULT;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        // Delete templates are skipped, since deleting needs no filled-in fields.
        if (billDataList == null || billDataList.isEmpty() || !isEnable() || getDataValidateParams().isDeleteTemplate()) {
            return;
        }
        Map<String, List<IDataEntityProperty>> mustFields = getDataValidateParams().getEntity2MustFillInFields();
        if (mustFields == null || mustFields.isEmpty()) {
            return;
        }
        for (ImportBillData billData : billDataList) {
            billData.getData().forEach((entity, value) -> {
                List<IDataEntityProperty> fields = mustFields.get(entity);
                if (fields == null) {
                    return;
                }
                // The entity type is read once per entity, so each record of an array shares it.
                MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
                if (value instanceof JSONArray) {
                    for (Object row : (JSONArray) value) {
                        checkRecord(importLog, billData, entity, type, (JSONObject) row, fields);
                    }
                } else if (value instanceof JSONObject) {
                    checkRecord(importLog, billData, entity, type, (JSONObject) value, fields);
                }
            });
        }
    }

    private void checkRecord(ImportLog importLog, ImportBillData billData, String entity, MainEntityType type,
                             JSONObject record, List<IDataEntityProperty> fields) {
        for (IDataEntityProperty field : fields) {
            if (field == null) {
                continue;
            }
            String name = field.getName();
            // A field of the record's own entity is checked directly; otherwise it is searched
            // among the entry properties below.
            if (type.getProperties().containsKey(name)) {
                if (isEmpty(record.get(name))) {
                    // A record without "$excelIndex" yields 0, and writeError then falls back to
                    // the bill's start row.
                    writeError(importLog, billData, entity, name, record.getIntValue("$excelIndex"), billData.getStartIndex());
                }
                continue;
            }
            for (IDataEntityProperty prop : type.getProperties()) {
                if (!(prop instanceof EntryProp)
                        || !((EntryProp) prop).getDynamicCollectionItemPropertyType().getProperties().containsKey(name)) {
                    continue;
                }
                JSONArray rows = record.getJSONArray(prop.getName());
                if (rows == null || rows.isEmpty()) {
                    // an entry without any row lacks the value as well
                    writeError(importLog, billData, entity, name, 0, billData.getStartIndex());
                    continue;
                }
                for (int i = 0; i < rows.size(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    if (isEmpty(row.get(name))) {
                        // The fallback row counts from the bill's start, e.g. start 12 and entry
                        // row index 2 gives row 14.
                        writeError(importLog, billData, entity, name, row.getIntValue("$excelIndex"), billData.getStartIndex() + i);
                    }
                }
            }
        }
    }

    private void writeError(ImportLog importLog, ImportBillData billData, String entity, String field, int excelIndex, int fallbackRow) {
        String cellIndex = getCellIndex(field, entity);
        String cellName = getCellName(cellIndex, entity);
        // Asterisks are removed from the column title; without a matching column the field key
        // itself is shown.
        String title = cellName.isEmpty() ? field : cellName.replace("*", "");
        int row = excelIndex > 0 ? excelIndex : fallbackRow;
        importLog.writeRowLog(billData.getSheetName(), row, String.format(
                ResManager.loadKDString("“%1$s”为必录字段，不能为空。", "MustFillInValidator_2", "hrmp-hies-import"), title));
    }

    /**
     * Recursive emptiness: an object is empty when each key is a "$" marker or holds an empty
     * value, so {"$excelIndex": 7, "number": " "} and {} are empty; an array only when it has no
     * elements; anything else when its text is blank, so 0 or false count as filled.
     */
    private static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof JSONObject) {
            return ((JSONObject) value).keySet().stream().allMatch(k -> k.startsWith("$") || isEmpty(((JSONObject) value).get(k)));
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).isEmpty();
        }
        return value.toString().trim().isEmpty();
    }
}
