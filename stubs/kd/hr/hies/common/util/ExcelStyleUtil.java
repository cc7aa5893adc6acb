/* Stand-in for the HR library's style builder: real POI CellStyles for template headers and content, plus the template's field styles and merged column groups. */
package kd.hr.hies.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hies.business.export.ExportSheetStyle;

/**
 * Field style JSON (template field "fieldstyle"): {"<entity>": {"<field>": {"bgcolor": "#RRGGBB",
 * "fontcolor": "#RRGGBB", "bold": true, "width": 20}}}. Merge JSON ("fieldmerge"): {"<entity>":
 * [{"name": "<group title>", "fields": ["<field>", ...]}, ...]} (the entity value may also be that
 * array as JSON text).
 */
public class ExcelStyleUtil {
    private ExcelStyleUtil() {
    }

    public static ExportSheetStyle getExportSheetStyle(DynamicObject templateData, Workbook wb) {
        return getPreViewExportSheetStyle(templateData, wb, stringOf(templateData, "fieldstyle"), stringOf(templateData, "fieldmerge"));
    }

    public static ExportSheetStyle getPreViewExportSheetStyle(DynamicObject templateData, Workbook wb, String fieldStyle, String fieldMerge) {
        ExportSheetStyle styles = new ExportSheetStyle(wb);
        styles.setTplNameStyle(headStyle(wb, IndexedColors.GREY_25_PERCENT, true, false));
        styles.setEntityStyle(headStyle(wb, IndexedColors.GREY_25_PERCENT, false, false));
        styles.setTitleStyle(headStyle(wb, IndexedColors.LIGHT_CORNFLOWER_BLUE, true, false));
        styles.setMustInputTitleStyle(headStyle(wb, IndexedColors.LIGHT_CORNFLOWER_BLUE, true, true));
        styles.setFieldKeyStyle(headStyle(wb, IndexedColors.GREY_25_PERCENT, false, false));
        CellStyle desc = headStyle(wb, IndexedColors.LEMON_CHIFFON, false, false);
        desc.setWrapText(true);
        styles.setDescStyle(desc);
        styles.setContentTextStyle(contentStyle(wb, "@"));
        styles.setContentDateStyle(contentStyle(wb, "yyyy-mm-dd"));
        styles.setContentDatetimeStyle(contentStyle(wb, "yyyy-mm-dd hh:mm:ss"));
        parseFieldStyles(fieldStyle, styles);
        parseMergeGroups(fieldMerge, styles);
        return styles;
    }

    /** Sets the colours, boldness of a copied style from a field style JSON. */
    public static void applyFieldStyle(Workbook wb, CellStyle style, JSONObject config) {
        XSSFColor bg = color(config.getString("bgcolor"));
        if (bg != null && style instanceof XSSFCellStyle) {
            ((XSSFCellStyle) style).setFillForegroundColor(bg);
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        XSSFColor fontColor = color(config.getString("fontcolor"));
        boolean bold = config.getBooleanValue("bold");
        if (fontColor != null || bold) {
            Font font = wb.createFont();
            font.setBold(bold);
            if (fontColor != null && font instanceof XSSFFont) {
                ((XSSFFont) font).setColor(fontColor);
            }
            style.setFont(font);
        }
    }

    private static XSSFColor color(String hex) {
        if (hex == null || !hex.matches("#?[0-9a-fA-F]{6}")) {
            return null;
        }
        String h = hex.startsWith("#") ? hex.substring(1) : hex;
        byte[] rgb = new byte[]{(byte) Integer.parseInt(h.substring(0, 2), 16),
                (byte) Integer.parseInt(h.substring(2, 4), 16), (byte) Integer.parseInt(h.substring(4, 6), 16)};
        return new XSSFColor(rgb, null);
    }

    private static CellStyle headStyle(Workbook wb, IndexedColors fill, boolean bold, boolean red) {
        CellStyle style = wb.createCellStyle();
        style.setFillForegroundColor(fill.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        border(style);
        Font font = wb.createFont();
        font.setBold(bold);
        if (red) {
            font.setColor(IndexedColors.RED.getIndex());
        }
        style.setFont(font);
        style.setDataFormat(wb.createDataFormat().getFormat("@"));
        return style;
    }

    private static CellStyle contentStyle(Workbook wb, String format) {
        CellStyle style = wb.createCellStyle();
        style.setDataFormat(wb.createDataFormat().getFormat(format));
        border(style);
        return style;
    }

    private static void border(CellStyle style) {
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
    }

    private static void parseFieldStyles(String text, ExportSheetStyle styles) {
        JSONObject root = parseObject(text);
        for (Map.Entry<String, Object> entity : root.entrySet()) {
            JSONObject fields = entity.getValue() instanceof JSONObject ? (JSONObject) entity.getValue()
                    : parseObject(entity.getValue() == null ? null : entity.getValue().toString());
            Map<String, JSONObject> map = new HashMap<>();
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                if (field.getValue() instanceof JSONObject) {
                    map.put(field.getKey(), (JSONObject) field.getValue());
                }
            }
            styles.getFieldStyles().put(entity.getKey(), map);
        }
    }

    private static void parseMergeGroups(String text, ExportSheetStyle styles) {
        JSONObject root = parseObject(text);
        for (Map.Entry<String, Object> entity : root.entrySet()) {
            Object value = entity.getValue();
            if (value instanceof String && !((String) value).trim().isEmpty()) {
                value = JSON.parse((String) value);
            }
            if (!(value instanceof JSONArray)) {
                continue;
            }
            LinkedHashMap<String, List<String>> groups = new LinkedHashMap<>();
            for (Object item : (JSONArray) value) {
                if (item instanceof JSONObject) {
                    JSONArray fields = ((JSONObject) item).getJSONArray("fields");
                    List<String> list = new ArrayList<>();
                    if (fields != null) {
                        fields.forEach(f -> list.add(String.valueOf(f)));
                    }
                    if (!list.isEmpty()) {
                        groups.put(((JSONObject) item).getString("name"), list);
                    }
                }
            }
            if (!groups.isEmpty()) {
                styles.getMergeGroups().put(entity.getKey(), groups);
            }
        }
    }

    private static JSONObject parseObject(String text) {
        if (text == null || text.trim().isEmpty()) {
            return new JSONObject();
        }
        Object parsed = JSON.parse(text);
        return parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject();
    }

    private static String stringOf(DynamicObject data, String key) {
        if (data == null || !data.getDynamicObjectType().getProperties().containsKey(key)) {
            return null;
        }
        Object value = data.get(key);
        return value == null ? null : value.toString();
    }
}
