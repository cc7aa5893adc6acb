/*
 * One bill parsed from an import sheet: its data JSON keyed by entity number, the
 * sheet and the 0-based row span it came from, the operation type and, once validation has found
 * them, the resolved base data values per property.
 */
package kd.hr.impt.common.dto;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * A mutable holder. The no-argument constructor leaves data, mainEntityId and opType null, and
 * getMainData copes with a null data.
 */
public class ImportBillData {
    private String sheetName;
    private int startIndex;
    /**
     * startIndex and endIndex bound the bill's 0-based rows. ImportLog.writeRowLog(sheet, start,
     * end, msg) logs under startIndex only, so a bill on rows 4..6 shows its errors on spreadsheet
     * row 5.
     */
    private int endIndex;
    private String mainEntityId;
    private JSONObject data;
    /**
     * Null until ImportServiceHelper.analysisSimpleDataNewOrUpdate finds exactly one stored record
     * for the bill and sets this to that record's id.
     */
    private Object pkId;
    private String opType;
    /**
     * Never null: it starts empty, setAllBaseDataJson turns null into an empty object and
     * clearBaseDataJson replaces it. getBaseDataJson therefore returns null for an unresolved
     * property instead of throwing.
     */
    private JSONObject allBaseDataJson = new JSONObject();

    public ImportBillData() {
    }

    public ImportBillData(String sheetName, int startIndex, int endIndex, String mainEntityId, JSONObject data, String opType) {
        this.sheetName = sheetName;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.mainEntityId = mainEntityId;
        this.data = data;
        this.opType = opType;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public String getMainEntityId() {
        return mainEntityId;
    }

    public void setMainEntityId(String mainEntityId) {
        this.mainEntityId = mainEntityId;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    /** The main entity's record: the JSONObject itself, or the first element of a JSONArray. */
    public JSONObject getMainData() {
        // A null data, or no entry under mainEntityId, gives null.
        Object value = data == null ? null : data.get(mainEntityId);
        if (value instanceof JSONArray) {
            // An empty array gives null instead of failing on index 0.
            return ((JSONArray) value).isEmpty() ? null : ((JSONArray) value).getJSONObject(0);
        }
        // Any other non-null value type, such as a plain string, makes this cast throw
        // ClassCastException.
        return (JSONObject) value;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public Object getBaseDataJson(String propName) {
        return allBaseDataJson.get(propName);
    }

    public void setBaseDataJson(String propName, Object value) {
        allBaseDataJson.put(propName, value);
    }

    public JSONObject getAllBaseDataJson() {
        return allBaseDataJson;
    }

    public void setAllBaseDataJson(JSONObject allBaseDataJson) {
        this.allBaseDataJson = allBaseDataJson == null ? new JSONObject() : allBaseDataJson;
    }

    public void clearBaseDataJson() {
        // Assigns a new object rather than emptying the old one, so a JSONObject taken earlier
        // from getAllBaseDataJson keeps its entries.
        allBaseDataJson = new JSONObject();
    }
}
