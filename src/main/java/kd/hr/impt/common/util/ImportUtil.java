/*
 * Small helpers of the import pipeline: bill counting, reading values from bill JSON, mapping
 * operation results and exceptions back to sheet rows in the import log.
 */
package kd.hr.impt.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.init.ImportStart;

public class ImportUtil {
    public static final String START_INDEX = "$startIndex";
    public static final String END_INDEX = "$endIndex";

    private ImportUtil() {
    }

    /** Number of bills an item stands for: the size of a main-entity array, else 1. */
    public static int statisticsBillCount(ImportBillData billData) {
        if (billData == null || billData.getData() == null) {
            return 0;
        }
        Object value = billData.getData().get(billData.getMainEntityId());
        if (value instanceof JSONArray) {
            return ((JSONArray) value).size();
        }
        return 1;
    }

    /** "dept.number" -> "dept". */
    public static String getLevelOneKey(String key) {
        if (key == null) {
            return "";
        }
        int dot = key.indexOf('.');
        return dot < 0 ? key : key.substring(0, dot);
    }

    /**
     * Where a field of the main entity lives: the main entity's name for its own fields, the entry
     * key for fields of an entry (sub entries included), null when the entity has no such field.
     */
    public static String getFieldOwner(MainEntityType mainType, String field) {
        String key = getLevelOneKey(field);
        if (mainType.getProperties().containsKey(key) && !(mainType.getProperties().get(key) instanceof EntryProp)) {
            return mainType.getName();
        }
        return findEntryOwner(mainType.getProperties(), key);
    }

    private static String findEntryOwner(DataEntityPropertyCollection properties, String key) {
        for (IDataEntityProperty prop : properties) {
            if (prop instanceof EntryProp) {
                DataEntityPropertyCollection itemProps = ((EntryProp) prop).getDynamicCollectionItemPropertyType().getProperties();
                if (itemProps.containsKey(key) && !(itemProps.get(key) instanceof EntryProp)) {
                    return prop.getName();
                }
                String sub = findEntryOwner(itemProps, key);
                if (sub != null) {
                    return sub;
                }
            }
        }
        return null;
    }

    /** Property of a field of the main entity or of any of its entries; null when there is none. */
    public static IDataEntityProperty getFieldProperty(MainEntityType mainType, String owner, String field) {
        String key = getLevelOneKey(field);
        if (owner == null || owner.equals(mainType.getName())) {
            return mainType.getProperties().containsKey(key) ? mainType.getProperties().get(key) : null;
        }
        EntryProp entry = findEntry(mainType.getProperties(), owner);
        if (entry == null) {
            return null;
        }
        DataEntityPropertyCollection itemProps = entry.getDynamicCollectionItemPropertyType().getProperties();
        return itemProps.containsKey(key) ? itemProps.get(key) : null;
    }

    /** Entry property of the given key, searched through nested entries. */
    public static EntryProp findEntry(DataEntityPropertyCollection properties, String entryKey) {
        for (IDataEntityProperty prop : properties) {
            if (prop instanceof EntryProp) {
                if (prop.getName().equals(entryKey)) {
                    return (EntryProp) prop;
                }
                EntryProp sub = findEntry(((EntryProp) prop).getDynamicCollectionItemPropertyType().getProperties(), entryKey);
                if (sub != null) {
                    return sub;
                }
            }
        }
        return null;
    }

    /** Value of a (dotted) field in a record JSON, e.g. "dept.number" reads dept's number. */
    public static Object getBillDataValue(String field, JSONObject obj) {
        if (obj == null || field == null) {
            return null;
        }
        String[] parts = field.split("\\.");
        Object cur = obj;
        for (String part : parts) {
            if (!(cur instanceof JSONObject)) {
                return null;
            }
            cur = ((JSONObject) cur).get(part);
        }
        return cur;
    }

    /** Plain text of a cell value, without trailing ".0" of whole decimals. */
    public static String valueText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Double || value instanceof Float) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value.toString().trim();
    }

    /**
     * Row information of one bill: its start and end index and, for each entry property, the sheet
     * row of every entry record (its "$excelIndex", or counted from the start row).
     */
    public static Map<String, Object> getEntryRowIndex(int startIndex, int endIndex, JSONObject obj, DataEntityPropertyCollection properties) {
        Map<String, Object> map = new HashMap<>();
        map.put(START_INDEX, startIndex);
        map.put(END_INDEX, endIndex);
        if (obj == null || properties == null) {
            return map;
        }
        for (IDataEntityProperty prop : properties) {
            if (prop instanceof EntryProp && obj.get(prop.getName()) instanceof JSONArray) {
                JSONArray rows = obj.getJSONArray(prop.getName());
                List<Integer> indexes = new ArrayList<>(rows.size());
                for (int i = 0; i < rows.size(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    Integer idx = row == null ? null : row.getInteger("$excelIndex");
                    indexes.add(idx == null ? startIndex + i : idx);
                }
                map.put(prop.getName(), indexes);
            }
        }
        return map;
    }

    /** Writes the messages of a failed operation on the rows of the bills they concern. */
    public static void writeOperationResultLog(OperationResult result, Map<Object, Map<String, Object>> idMapRowIndex,
                                               DynamicObject[] dynamicObjects, ImportStart importStart, String sheetName) {
        ImportLog importLog = importStart.getImportContext().getImportLog();
        List<IOperateInfo> infos = result.getAllErrorOrValidateInfo();
        if (infos == null || infos.isEmpty()) {
            String msg = result.getMessage() == null ? "operation failed" : result.getMessage();
            for (DynamicObject dy : dynamicObjects) {
                if (!result.getSuccessPkIds().contains(dy.getPkValue())) {
                    writeOnBillRow(importLog, sheetName, idMapRowIndex.get(dy.getPkValue()), msg);
                }
            }
            return;
        }
        for (IOperateInfo info : infos) {
            Object pk = info.getPkValue();
            if ((pk == null || !idMapRowIndex.containsKey(pk)) && info.getDataEntityIndex() >= 0
                    && info.getDataEntityIndex() < dynamicObjects.length) {
                pk = dynamicObjects[info.getDataEntityIndex()].getPkValue();
            }
            writeOnBillRow(importLog, sheetName, idMapRowIndex.get(pk), info.getMessage());
        }
    }

    private static void writeOnBillRow(ImportLog importLog, String sheetName, Map<String, Object> rowIndex, String msg) {
        if (rowIndex == null) {
            importLog.addError(msg);
            return;
        }
        importLog.writeRowLog(sheetName, (Integer) rowIndex.get(START_INDEX), (Integer) rowIndex.get(END_INDEX), msg);
    }

    /** Writes an exception message on the first row of every bill of a failed batch. */
    public static void writeExceptionRowLog(List<ImportBillData> billDatas, ImportStart importStart, Throwable e) {
        if (billDatas == null) {
            return;
        }
        ImportLog importLog = importStart.getImportContext().getImportLog();
        String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        for (ImportBillData billData : billDatas) {
            if (billData != null) {
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), msg);
            }
        }
    }
}
