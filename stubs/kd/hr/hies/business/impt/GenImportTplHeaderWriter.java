/*
 * Stand-in for the HR library's import template header writer: writes the header rows of a data sheet with POI.
 *
 * Layout of a data sheet (what the import reads back):
 *   row 0  A1 "<template name>#<template number>"; on a sheet whose first format is not the main
 *          entity (later sheets of a multi-sheet template) A1 is "<entity name>#<entity key>" instead
 *   row 1  every column "<entity display name>#<entity key or entry key>"
 *   row 2  column title, prefixed with "*" when the field must be input
 *   row 3  field key: name, dept.number, tags.number, entry fields as named in the entry
 *   row 4  input hint (field import description, else the type hint; may be empty)
 *   row 5  only with merged column groups: the group titles merged over their columns
 *   data   from row 5 (row 6 with merged groups)
 * Columns: the entity's fields in order (several columns for base data, multi-language and large
 * text), then every entry's columns, left to right, all contiguous from the given offset.
 * Dropdowns: each list is one row of the hidden "<sheet>DDM" sheet, referenced by a list
 * validation of the column from the format's dropdown start row on.
 * Base data side sheets ("<entity display name>-<sheet name>", or the sheet name): row 0 the number
 * and name headers, then one base data record per row (number, name).
 */
package kd.hr.hies.business.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulComboProp;
import kd.hr.hies.business.export.ExportDataWriterFormat;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.business.export.F7BdWriteFormat;
import kd.hr.hies.common.util.HIESUtil;

public class GenImportTplHeaderWriter {
    private static final int DESC_ROW = 4;
    private static final int MERGE_ROW = 5;
    private static final int MAX_DROPDOWN_VALUES = SpreadsheetVersion.EXCEL2007.getMaxColumns();

    private GenImportTplHeaderWriter() {
    }

    /** Writes the header of format (and its entries) from column offset; returns the next free column. */
    public static int writeHeader(Workbook wb, Sheet sheet, Sheet dropdownSheet, ExportSheetStyle styles,
                                  ExportHeaderWriterFormat format, int offset, DynamicObject templateData,
                                  ExportDataWriterFormat dataWriterFormat, boolean existMergeCol) {
        return write(sheet, dropdownSheet, styles, format, offset, templateData, dataWriterFormat, existMergeCol);
    }

    /** Shared by the import and export header writers; dropdownSheet null writes no dropdowns. */
    public static int write(Sheet sheet, Sheet dropdownSheet, ExportSheetStyle styles, ExportHeaderWriterFormat format,
                            int offset, DynamicObject templateData, ExportDataWriterFormat dataWriterFormat, boolean existMergeCol) {
        for (int r = 0; r <= (existMergeCol ? MERGE_ROW : DESC_ROW); r++) {
            row(sheet, r);
        }
        Cell a1 = row(sheet, 0).getCell(0);
        if (a1 == null || a1.getStringCellValue().isEmpty()) {
            String text = format.isMainEntity() && templateData != null
                    ? localeText(templateData.get("name")) + "#" + templateData.getString("number")
                    : format.getDisplayName() + "#" + format.getEnityName();
            setCell(sheet, 0, 0, text, styles.getTplNameStyle());
        }
        if (offset == 0) {
            sheet.createFreezePane(0, existMergeCol ? MERGE_ROW + 1 : DESC_ROW + 1);
        }
        String entityName = format.getBelongEntityName() == null ? format.getEnityName() : format.getBelongEntityName();
        dataWriterFormat.setEnityName(format.getEnityName());
        if (dataWriterFormat.getMainEntityName() == null) {
            dataWriterFormat.setMainEntityName(entityName);
        }
        Writer writer = new Writer(sheet, dropdownSheet, styles, entityName);
        int col = writer.writeFormat(format, dataWriterFormat, offset);
        if (existMergeCol) {
            writer.writeMergeGroups(styles.getMergeGroups(entityName));
        }
        return col;
    }

    /** Writes one side sheet per base data format listing its numbers and names. */
    public static void toWriteHeaderForBaseDataF7(Workbook wb, String entityDisplayName, List<F7BdWriteFormat> formats,
                                                  ExportSheetStyle styles) {
        if (formats == null) {
            return;
        }
        for (F7BdWriteFormat format : formats) {
            String base = HIESUtil.getLegalSheetName(entityDisplayName == null ? format.getSheetName()
                    : entityDisplayName + "-" + format.getSheetName(), "IMPT");
            String name = base;
            for (int i = 1; wb.getSheet(name) != null; i++) {
                String suffix = String.valueOf(i);
                name = (base.length() + suffix.length() > 28 ? base.substring(0, 28 - suffix.length()) : base) + suffix;
            }
            Sheet sheet = wb.createSheet(name);
            setCell(sheet, 0, 0, format.getHeadNumberText(), styles.getTitleStyle());
            setCell(sheet, 0, 1, format.getHeadNameText(), styles.getTitleStyle());
            List<String> numbers = format.getNumberValList();
            List<String> names = format.getNameValList();
            int size = Math.max(numbers.size(), names.size());
            for (int i = 0; i < size; i++) {
                setCell(sheet, i + 1, 0, i < numbers.size() ? numbers.get(i) : "", styles.getContentTextStyle(null, null));
                setCell(sheet, i + 1, 1, i < names.size() ? names.get(i) : "", styles.getContentTextStyle(null, null));
            }
            sheet.setColumnWidth(0, 20 * 256);
            sheet.setColumnWidth(1, 30 * 256);
        }
    }

    private static final class Writer {
        private final Sheet sheet;
        private final Sheet dropdownSheet;
        private final ExportSheetStyle styles;
        private final String entityName;
        /** field key (as in the header format) -> its columns, for merged groups. */
        private final Map<String, List<Integer>> fieldColumns = new HashMap<>();

        Writer(Sheet sheet, Sheet dropdownSheet, ExportSheetStyle styles, String entityName) {
            this.sheet = sheet;
            this.dropdownSheet = dropdownSheet;
            this.styles = styles;
            this.entityName = entityName;
        }

        int writeFormat(ExportHeaderWriterFormat format, ExportDataWriterFormat dataFormat, int col) {
            String entityText = format.getDisplayName() + "#" + format.getEnityName();
            for (String key : format.getFields()) {
                Map<String, Object> prop = format.getProperties().get(key);
                if (prop == null) {
                    continue;
                }
                List<String> items = format.getFlexColumn().get(key);
                List<String> displays = format.getFlexColumnDisplay().get(key);
                List<String> descs = format.getFlexColumnDesc().get(key);
                if (items == null) {
                    items = singleton(key);
                    displays = singleton(text(prop.get("DisplayName")));
                    descs = singleton(text(prop.get("InputDesc")));
                }
                boolean mustInput = Boolean.TRUE.equals(prop.get("MustInput"));
                String importDesc = text(prop.get("fieldimportdesc"));
                String styleField = key.contains(".") ? key.substring(key.lastIndexOf('.') + 1) : key;
                for (int i = 0; i < items.size(); i++) {
                    String item = items.get(i);
                    String title = (mustInput ? "*" : "") + (displays != null && i < displays.size() ? displays.get(i) : item);
                    String desc = !importDesc.isEmpty() ? importDesc : (descs != null && i < descs.size() ? text(descs.get(i)) : "");
                    setCell(sheet, 1, col, entityText, styles.getEntityStyle());
                    setCell(sheet, 2, col, title, styles.getTitleStyle(entityName, styleField, mustInput));
                    setCell(sheet, 3, col, item, styles.getFieldKeyStyle());
                    setCell(sheet, DESC_ROW, col, desc, styles.getDescStyle());
                    Integer width = styles.getColumnWidth(entityName, styleField);
                    sheet.setColumnWidth(col, Math.min(255, width != null ? width : Math.max(12, title.length() * 2 + 2)) * 256);
                    if (dropdownSheet != null) {
                        addDropdown(format, prop, item, col);
                    }
                    Map<String, Object> column = new HashMap<>(prop);
                    column.put("DisplayName", title);
                    column.put("ColumnSeq", col);
                    column.put("baseDataFormat", baseDataFormat(prop, item));
                    dataFormat.getFields().put(item, column);
                    fieldColumns.computeIfAbsent(key, k -> new ArrayList<>()).add(col);
                    col++;
                }
            }
            for (ExportHeaderWriterFormat sub : format.getNext()) {
                ExportDataWriterFormat subData = new ExportDataWriterFormat();
                subData.setEnityName(sub.getEnityName());
                subData.setMainEntity(sub.isMainEntity());
                subData.setEntryentity(true);
                subData.setMainEntityName(dataFormat.getMainEntityName());
                dataFormat.getNext().add(subData);
                col = writeFormat(sub, subData, col);
            }
            return col;
        }

        void writeMergeGroups(LinkedHashMap<String, List<String>> groups) {
            for (Map.Entry<String, List<String>> group : groups.entrySet()) {
                int first = Integer.MAX_VALUE;
                int last = -1;
                for (String field : group.getValue()) {
                    for (Integer c : fieldColumns.getOrDefault(field, new ArrayList<>())) {
                        first = Math.min(first, c);
                        last = Math.max(last, c);
                    }
                }
                if (last < 0) {
                    continue;
                }
                for (int c = first; c <= last; c++) {
                    setCell(sheet, MERGE_ROW, c, c == first ? group.getKey() : "", styles.getTitleStyle());
                }
                if (last > first) {
                    sheet.addMergedRegion(new CellRangeAddress(MERGE_ROW, MERGE_ROW, first, last));
                }
            }
        }

        private void addDropdown(ExportHeaderWriterFormat format, Map<String, Object> prop, String item, int col) {
            List<String> values = dropdownValues(prop, item);
            if (values == null || values.isEmpty()) {
                return;
            }
            int listRow = dropdownSheet.getPhysicalNumberOfRows() == 0 ? 0 : dropdownSheet.getLastRowNum() + 1;
            Row row = dropdownSheet.createRow(listRow);
            int size = Math.min(values.size(), MAX_DROPDOWN_VALUES);
            for (int i = 0; i < size; i++) {
                row.createCell(i).setCellValue(values.get(i));
            }
            String ref = "'" + dropdownSheet.getSheetName().replace("'", "''") + "'!$A$" + (listRow + 1) + ":$"
                    + CellReference.convertNumToColString(size - 1) + "$" + (listRow + 1);
            DataValidationHelper helper = sheet.getDataValidationHelper();
            DataValidationConstraint constraint = helper.createFormulaListConstraint(ref);
            int firstRow = format.getDropDownStartIndex();
            CellRangeAddressList range = new CellRangeAddressList(firstRow, SpreadsheetVersion.EXCEL2007.getLastRowIndex(), col, col);
            DataValidation validation = helper.createValidation(constraint, range);
            validation.setShowErrorBox(true);
            sheet.addValidationData(validation);
        }
    }

    /**
     * The values offered for one column: "label#value" of a single-choice combo's visible items, the
     * given list (yes/no), or for base data the list of the column's attribute (number, name, or the
     * joined "number##name" list for the bare key).
     */
    @SuppressWarnings("unchecked")
    private static List<String> dropdownValues(Map<String, Object> prop, String item) {
        Object property = prop.get("Prop");
        String inputType = text(prop.get("InputType"));
        if ("dropdownList".equalsIgnoreCase(inputType)) {
            if (property instanceof MulComboProp || !(property instanceof ComboProp)) {
                return null;
            }
            List<String> values = new ArrayList<>();
            for (ValueMapItem vi : ((ComboProp) property).getComboItems()) {
                if (vi.isItemVisible()) {
                    values.add(localeText(vi.getName()) + "#" + vi.getValue());
                }
            }
            return values;
        }
        Object dropdown = prop.get("DropdownValues");
        if (dropdown instanceof List) {
            return (List<String>) dropdown;
        }
        if (dropdown instanceof Map) {
            Map<String, List<String>> lists = (Map<String, List<String>>) dropdown;
            int dot = item.indexOf('.');
            if (dot > 0) {
                return lists.get(item.substring(dot + 1));
            }
            for (List<String> list : lists.values()) {
                if (list != null && !list.isEmpty()) {
                    return list;
                }
            }
        }
        return null;
    }

    /** Base data display format of a column: number_name for the bare key, the attribute for key.number / key.name. */
    private static String baseDataFormat(Map<String, Object> prop, String item) {
        String inputType = text(prop.get("InputType"));
        if (!"basedata".equalsIgnoreCase(inputType)) {
            return null;
        }
        int dot = item.indexOf('.');
        if (dot < 0) {
            return "number_name";
        }
        String attr = item.substring(dot + 1);
        return "number".equals(attr) || "name".equals(attr) || "id".equals(attr) ? attr : "";
    }

    private static List<String> singleton(String value) {
        List<String> list = new ArrayList<>(1);
        list.add(value);
        return list;
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    private static String localeText(Object value) {
        if (value instanceof LocaleString) {
            String text = ((LocaleString) value).getLocaleValue();
            return text == null ? "" : text;
        }
        return text(value);
    }

    private static Row row(Sheet sheet, int r) {
        Row row = sheet.getRow(r);
        return row != null ? row : sheet.createRow(r);
    }

    private static void setCell(Sheet sheet, int r, int c, String value, CellStyle style) {
        Cell cell = row(sheet, r).createCell(c);
        cell.setCellValue(value == null ? "" : value);
        if (style != null) {
            cell.setCellStyle(style);
        }
    }
}
