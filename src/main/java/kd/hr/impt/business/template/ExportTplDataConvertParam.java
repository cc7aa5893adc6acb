/*
 * Input of ExportTplDataConverter.convert: the objects to export, the sheet's write format and
 * styles, the template and the running state (current row, rows written per parent row).
 */
package kd.hr.impt.business.template;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hies.business.export.ExportDataWriterFormat;
import kd.hr.hies.business.export.ExportSheetStyle;

/**
 * Keeps the fixed inputs, set once in the constructor, apart from the running state, which has
 * setters so the caller can move it forward between conversion steps.
 */
public class ExportTplDataConvertParam {
    private final DynamicObject[] datas;
    private final ExportDataWriterFormat dataWriterFormat;
    private final ExportSheetStyle styles;
    private final DynamicObject templateData;
    private final Object fieldControlRules;
    private final String mainOrg;
    private final boolean fillParentDta;
    /**
     * Starts at 0 until setCurrentIndex is called.
     */
    private int currentIndex;
    /**
     * Starts at 0 until it is set.
     */
    private int parentBillColSize;
    /**
     * Null until set; it has the same shape as one row of ExportByTplDataWriter's data, a column
     * index mapped to a cell map with "val" and optional "style".
     */
    private Map<Integer, Map<String, Object>> parentRowData;
    /**
     * Starts as an empty map so reads work before any set. Each Integer key maps to a row map of
     * that same column-to-cell shape.
     */
    private Map<Integer, Map<Integer, Map<String, Object>>> existRowDataMap = new HashMap<>();
    /**
     * Null until set, and typed Object, so a reader must cast it to what the writer stored.
     */
    private Object sensitiveArgs;

    /**
     * Stores every reference as given: the datas array and the template object are shared with the
     * caller, not copied.
     */
    public ExportTplDataConvertParam(DynamicObject[] datas, ExportDataWriterFormat dataWriterFormat, ExportSheetStyle styles,
                                     DynamicObject templateData, Object fieldControlRules, String mainOrg,
                                     boolean fillParentDta) {
        this.datas = datas;
        this.dataWriterFormat = dataWriterFormat;
        this.styles = styles;
        this.templateData = templateData;
        this.fieldControlRules = fieldControlRules;
        this.mainOrg = mainOrg;
        this.fillParentDta = fillParentDta;
    }

    /**
     * Returns the same array the constructor received, so element changes made through it are seen
     * by every holder.
     */
    public DynamicObject[] getDatas() { return datas; }
    public ExportDataWriterFormat getDataWriterFormat() { return dataWriterFormat; }
    public ExportSheetStyle getStyles() { return styles; }
    public DynamicObject getTemplateData() { return templateData; }
    public Object getFieldControlRules() { return fieldControlRules; }
    public String getMainOrg() { return mainOrg; }
    public boolean isFillParentDta() { return fillParentDta; }
    public int getCurrentIndex() { return currentIndex; }
    public void setCurrentIndex(int currentIndex) { this.currentIndex = currentIndex; }
    public int getParentBillColSize() { return parentBillColSize; }
    public void setParentBillColSize(int parentBillColSize) { this.parentBillColSize = parentBillColSize; }
    public Map<Integer, Map<String, Object>> getParentRowData() { return parentRowData; }
    public void setParentRowData(Map<Integer, Map<String, Object>> parentRowData) { this.parentRowData = parentRowData; }
    public Map<Integer, Map<Integer, Map<String, Object>>> getExistRowDataMap() { return existRowDataMap; }
    public void setExistRowDataMap(Map<Integer, Map<Integer, Map<String, Object>>> existRowDataMap) { this.existRowDataMap = existRowDataMap; }
    public Object getSensitiveArgs() { return sensitiveArgs; }
    public void setSensitiveArgs(Object sensitiveArgs) { this.sensitiveArgs = sensitiveArgs; }
}
