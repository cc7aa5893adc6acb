/* Stand-in for the HR library's sheet styles: header and content CellStyles of a workbook, per-field style overrides, widths and merged column groups. */
package kd.hr.hies.business.export;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Workbook;

import com.alibaba.fastjson.JSONObject;

import kd.hr.hies.common.util.ExcelStyleUtil;

public class ExportSheetStyle {
    private final Workbook workbook;
    private CellStyle tplNameStyle;
    private CellStyle entityStyle;
    private CellStyle titleStyle;
    private CellStyle mustInputTitleStyle;
    private CellStyle fieldKeyStyle;
    private CellStyle descStyle;
    private CellStyle contentTextStyle;
    private CellStyle contentDateStyle;
    private CellStyle contentDatetimeStyle;
    /** entity -> field -> style JSON (bgcolor, fontcolor, bold, width). */
    private Map<String, Map<String, JSONObject>> fieldStyles = new HashMap<>();
    /** entity -> group title -> field keys of the merged group. */
    private Map<String, LinkedHashMap<String, List<String>>> mergeGroups = new HashMap<>();
    private Map<String, CellStyle> derivedStyles = new HashMap<>();

    public ExportSheetStyle(Workbook workbook) {
        this.workbook = workbook;
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    public boolean isExistMergeCol(String entityName) {
        LinkedHashMap<String, List<String>> groups = mergeGroups.get(entityName);
        return groups != null && !groups.isEmpty();
    }

    public LinkedHashMap<String, List<String>> getMergeGroups(String entityName) {
        LinkedHashMap<String, List<String>> groups = mergeGroups.get(entityName);
        return groups == null ? new LinkedHashMap<>() : groups;
    }

    public Map<String, LinkedHashMap<String, List<String>>> getMergeGroups() {
        return mergeGroups;
    }

    public Map<String, Map<String, JSONObject>> getFieldStyles() {
        return fieldStyles;
    }

    /** The configured style JSON of a field of an entity, or null. */
    public JSONObject getFieldStyle(String entityName, String fieldName) {
        Map<String, JSONObject> styles = entityName == null ? null : fieldStyles.get(entityName);
        return styles == null || fieldName == null ? null : styles.get(fieldName);
    }

    /** Configured column width (characters) of a field, or null. */
    public Integer getColumnWidth(String entityName, String fieldName) {
        JSONObject style = getFieldStyle(entityName, fieldName);
        return style == null ? null : style.getInteger("width");
    }

    public CellStyle getContentTextStyle(String entityName, String fieldName) {
        return withFieldStyle(contentTextStyle, "text", entityName, fieldName);
    }

    public CellStyle getContentDateStyle(String entityName, String fieldName) {
        return withFieldStyle(contentDateStyle, "date", entityName, fieldName);
    }

    public CellStyle getContentDatetimeStyle(String entityName, String fieldName) {
        return withFieldStyle(contentDatetimeStyle, "datetime", entityName, fieldName);
    }

    /** Title style of a column: the must-input or plain title style, with the field's configured colours. */
    public CellStyle getTitleStyle(String entityName, String fieldName, boolean mustInput) {
        return withFieldStyle(mustInput ? mustInputTitleStyle : titleStyle, mustInput ? "musttitle" : "title", entityName, fieldName);
    }

    private CellStyle withFieldStyle(CellStyle base, String kind, String entityName, String fieldName) {
        JSONObject style = getFieldStyle(entityName, fieldName);
        if (style == null) {
            return base;
        }
        String key = kind + "|" + entityName + "|" + fieldName;
        CellStyle derived = derivedStyles.get(key);
        if (derived == null) {
            derived = workbook.createCellStyle();
            derived.cloneStyleFrom(base);
            ExcelStyleUtil.applyFieldStyle(workbook, derived, style);
            derivedStyles.put(key, derived);
        }
        return derived;
    }

    public CellStyle getTplNameStyle() {
        return tplNameStyle;
    }

    public void setTplNameStyle(CellStyle tplNameStyle) {
        this.tplNameStyle = tplNameStyle;
    }

    public CellStyle getEntityStyle() {
        return entityStyle;
    }

    public void setEntityStyle(CellStyle entityStyle) {
        this.entityStyle = entityStyle;
    }

    public CellStyle getTitleStyle() {
        return titleStyle;
    }

    public void setTitleStyle(CellStyle titleStyle) {
        this.titleStyle = titleStyle;
    }

    public CellStyle getMustInputTitleStyle() {
        return mustInputTitleStyle;
    }

    public void setMustInputTitleStyle(CellStyle mustInputTitleStyle) {
        this.mustInputTitleStyle = mustInputTitleStyle;
    }

    public CellStyle getFieldKeyStyle() {
        return fieldKeyStyle;
    }

    public void setFieldKeyStyle(CellStyle fieldKeyStyle) {
        this.fieldKeyStyle = fieldKeyStyle;
    }

    public CellStyle getDescStyle() {
        return descStyle;
    }

    public void setDescStyle(CellStyle descStyle) {
        this.descStyle = descStyle;
    }

    public void setContentTextStyle(CellStyle contentTextStyle) {
        this.contentTextStyle = contentTextStyle;
    }

    public void setContentDateStyle(CellStyle contentDateStyle) {
        this.contentDateStyle = contentDateStyle;
    }

    public void setContentDatetimeStyle(CellStyle contentDatetimeStyle) {
        this.contentDatetimeStyle = contentDatetimeStyle;
    }
}
