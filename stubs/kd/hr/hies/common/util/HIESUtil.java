/* Stand-in for the HR library's import helpers: "label#key" cell splitting, Excel column letters, sheet names, yes/no words, entity form views. */
package kd.hr.hies.common.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

public class HIESUtil {
    private static final Set<String> TRUE_WORDS = new HashSet<>(Arrays.asList("是", "true", "1", "yes", "y"));
    private static final Set<String> FALSE_WORDS = new HashSet<>(Arrays.asList("否", "false", "0", "no", "n"));
    /** Longest sheet name that still leaves room for the "DDM" suffix of the dropdown sheet (Excel allows 31). */
    private static final int MAX_SHEET_NAME = 28;

    private HIESUtil() {
    }

    /** Text after the last '#', trimmed; the whole text (trimmed) without '#'; "" for null. */
    /** A form view of the entity, whose root control holds the entity's field controls. */
    public static IFormView createEntityFormView(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return new FormView(parameter);
    }

    public static String getSplitValue(String value) {
        if (value == null) {
            return "";
        }
        int index = value.lastIndexOf('#');
        return (index < 0 ? value : value.substring(index + 1)).trim();
    }

    /** getSplitValue of the first non-empty cell in column order; "" when there is none. */
    public static String getSplitValue(Map<Integer, String> row) {
        if (row == null) {
            return "";
        }
        for (String cell : new TreeMap<>(row).values()) {
            if (cell != null && !cell.trim().isEmpty()) {
                return getSplitValue(cell);
            }
        }
        return "";
    }

    /** Excel column letters to a 1-based number: "A" 1, "Z" 26, "AF" 32. */
    public static int excelNum2Digit(String letters) {
        int num = 0;
        for (char c : letters.trim().toUpperCase().toCharArray()) {
            num = num * 26 + (c - 'A' + 1);
        }
        return num;
    }

    /** 1-based column number to Excel letters: 32 gives "AF". */
    public static String digit2ExcelNum(int num) {
        StringBuilder sb = new StringBuilder();
        while (num > 0) {
            int rem = (num - 1) % 26;
            sb.insert(0, (char) ('A' + rem));
            num = (num - 1) / 26;
        }
        return sb.toString();
    }

    /** A name Excel accepts for a sheet: forbidden characters replaced by '_', at most 28 characters, never blank. */
    public static String getLegalSheetName(String name, String tmpltype) {
        String legal = name == null ? "" : name.replaceAll("[\\\\/?*\\[\\]:]", "_").trim();
        if (legal.startsWith("'")) {
            legal = legal.substring(1);
        }
        if (legal.isEmpty()) {
            legal = "IMPT".equalsIgnoreCase(tmpltype) ? "Import" : "Export";
        }
        return legal.length() > MAX_SHEET_NAME ? legal.substring(0, MAX_SHEET_NAME) : legal;
    }

    /** A multi-entity multi-sheet template with related entities keeps the relation of their rows while importing. */
    public static boolean needRelationInStoreForMEMS(DynamicObject tpl) {
        if (tpl == null || !"MEMS".equals(tpl.getString("entitytype"))) {
            return false;
        }
        DynamicObjectCollection relations = tpl.getDynamicObjectCollection("entityrelation");
        return relations != null && !relations.isEmpty();
    }

    /** True for the words meaning yes: 是, true, 1, yes, y (any case). */
    public static boolean getBoolMap(String value) {
        return value != null && TRUE_WORDS.contains(value.trim().toLowerCase());
    }

    /** True for the words meaning no: 否, false, 0, no, n (any case). */
    public static boolean getBooleanOfFalse(String value) {
        return value != null && FALSE_WORDS.contains(value.trim().toLowerCase());
    }
}
