/*
 * Built-in check that cell texts fit their field types (numbers, dates, booleans ...) and e-mail
 * fields hold an address; valid texts are converted in place to the field's Java type.
 */
package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.util.ValidatorUtils;

public class DataFormatValidator extends InnerValidateHandler {

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.DEFAULT;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        // Nothing is checked for a delete template or for an empty or null list.
        if (billDataList == null || billDataList.isEmpty() || getDataValidateParams().isDeleteTemplate()) {
            return;
        }
        for (ImportBillData billData : billDataList) {
            // Each value of getData is either one record (a JSONObject) or several rows (a
            // JSONArray); any other value is ignored.
            billData.getData().forEach((entity, value) -> {
                MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
                if (value instanceof JSONArray) {
                    for (Object row : (JSONArray) value) {
                        // Every row falls back to the bill's start index as its row number.
                        checkRecord(importLog, billData, entity, type.getProperties(), (JSONObject) row, billData.getStartIndex());
                    }
                } else if (value instanceof JSONObject) {
                    checkRecord(importLog, billData, entity, type.getProperties(), (JSONObject) value, billData.getStartIndex());
                }
            });
        }
    }

    private List<String> getEmailFields(String entity) {
        try {
            // The lookup throws NullPointerException when no form view was scanned for this
            // entity, and that case is treated as having no e-mail fields.
            return getDataValidateParams().getNeedFormatEmailFields(entity);
        } catch (NullPointerException e) {
            // no form view was scanned for e-mail controls
            return null;
        }
    }

    private void checkRecord(ImportLog importLog, ImportBillData billData, String entity,
                             DataEntityPropertyCollection properties, JSONObject record, int defaultRow) {
        // The row in the log comes from the record's own $excelIndex; otherwise the caller's row
        // is used, so entry rows without one take their parent's row.
        int row = record.containsKey("$excelIndex") ? record.getIntValue("$excelIndex") : defaultRow;
        List<String> emailFields = getEmailFields(entity);
        for (IDataEntityProperty prop : properties) {
            Object value = record.get(prop.getName());
            if (value == null) {
                continue;
            }
            if (prop instanceof EntryProp) {
                if (value instanceof JSONArray) {
                    for (Object entryRow : (JSONArray) value) {
                        // Entry rows are checked against the entry's own properties but keep the
                        // parent entity's name for the e-mail lookup and the cell names.
                        checkRecord(importLog, billData, entity, ((EntryProp) prop).getDynamicCollectionItemPropertyType().getProperties(),
                                (JSONObject) entryRow, row);
                    }
                }
                continue;
            }
            // Only texts are checked, so values that are already converted are passed over.
            if (!(value instanceof String)) {
                continue;
            }
            List<String> errors = new ArrayList<>(1);
            // Each field can collect several messages, but only the first is written to the log.
            ValidatorUtils.formatValidate(record, errors, prop);
            // The e-mail check runs only for fields on the entity's e-mail list and only when the
            // text is not empty.
            if (emailFields != null && emailFields.contains(prop.getName()) && !((String) value).isEmpty()) {
                ValidatorUtils.checkEmailFormat((String) value, errors);
            }
            if (!errors.isEmpty()) {
                String cellIndex = getCellIndex(prop.getName(), entity);
                String cellName = getCellName(cellIndex, entity);
                // The column header is shown with its asterisks removed, e.g. "*Name" becomes
                // "Name", and the field name is used when there is no header.
                importLog.writeRowLog(billData.getSheetName(), row, String.format(
                        ResManager.loadKDString("“%1$s”的值“%2$s”格式不正确。", "DataFormatValidator_0", "hrmp-hies-import"),
                        cellName.isEmpty() ? prop.getName() : cellName.replace("*", ""), errors.get(0)));
            }
        }
    }
}
