/*
 * SAX handler of one worksheet XML of an .xlsx file. It collects the cells of each <row> into a
 * ParsedRow (0-based column -> text) and hands finished rows to handleRow. ExcelReader sets the
 * shared strings, the styles and the current sheet name before each sheet.
 */
package kd.hr.impt.core.parse;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.model.SharedStrings;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class SheetHandler extends DefaultHandler {
    /**
     * Both patterns are used only by cellText: a date-styled serial whose time of day is exactly
     * midnight gets DATE, any other gets DATE_TIME.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** One row of a sheet: its 0-based row number and the texts of its non-empty cells. */
    public static class ParsedRow {
        private int rowNum;
        /**
         * Insertion order follows the order of the <c> elements in the XML, and only non-empty
         * texts are put, so keys can have gaps, e.g. cells A and C give keys 0 and 2.
         */
        private final Map<Integer, String> data = new LinkedHashMap<>();

        public ParsedRow() {
        }

        public ParsedRow(int rowNum) {
            this.rowNum = rowNum;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }

        /** Text of the 0-based column, null when the cell is empty. */
        public String get(int col) {
            return data.get(col);
        }

        public boolean isEmpty() {
            // True for a row with no entries, and also for one whose stored texts are all blank,
            // e.g. a single cell holding " ", because endElement only drops texts that are exactly
            // empty.
            return data.values().stream().allMatch(v -> v == null || v.trim().isEmpty());
        }
    }

    private SharedStrings sharedStrings;
    private StylesTable stylesTable;
    private boolean formatDate = true;
    private String currentSheetName;
    /**
     * Placeholder so getRowHolder never returns null before the first <row> element.
     */
    private ParsedRow rowHolder = new ParsedRow(0);
    private boolean inRow;
    /**
     * Row number given to a <row> without an r attribute: one past the previous row's number, or 0
     * at the start of a sheet.
     */
    private int nextRowNum;

    // current cell
    private String cellType;
    private String cellStyle;
    private int cellCol;
    private boolean inValue;
    /**
     * One buffer shared by every cell; it is cleared when each <c> starts, so text never carries
     * over from the previous cell.
     */
    private final StringBuilder value = new StringBuilder();

    void startSheet(String sheetName, SharedStrings sharedStrings, StylesTable stylesTable, boolean formatDate) {
        this.currentSheetName = sheetName;
        this.sharedStrings = sharedStrings;
        this.stylesTable = stylesTable;
        this.formatDate = formatDate;
        // Resetting here keeps getRowHolder from returning the last row of the previous sheet and
        // restarts row numbering at 0.
        this.rowHolder = new ParsedRow(0);
        this.inRow = false;
        this.nextRowNum = 0;
    }

    public String getCurrentSheetName() {
        return currentSheetName;
    }

    /** The row being read (or the last one read); row 0 before the first row of a sheet. */
    public ParsedRow getRowHolder() {
        return rowHolder;
    }

    /** Whether rows without any text are left out; true by default. */
    protected boolean isSkipEmptyRow() {
        return true;
    }

    /** Called for each row of the sheet, in order. */
    public abstract void handleRow(ParsedRow row);

    /**
     * Falls back to the qualified name when the parser reports no local name, as a parser that is
     * not namespace aware does.
     */
    private static String local(String localName, String name) {
        return localName == null || localName.isEmpty() ? name : localName;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        String el = local(localName, name);
        switch (el) {
            case "row": {
                String r = attributes.getValue("r");
                // The r attribute is 1-based, so r="5" gives row 4 and sets nextRowNum to 5 for a
                // following row that has no r.
                int rowNum = r == null ? nextRowNum : Integer.parseInt(r) - 1;
                nextRowNum = rowNum + 1;
                rowHolder = new ParsedRow(rowNum);
                inRow = true;
                break;
            }
            case "c": {
                String ref = attributes.getValue("r");
                // With r, CellReference gives the 0-based column, e.g. "C5" gives 2; without r,
                // the column is the count of texts already stored in this row, e.g. 2 after two
                // stored cells.
                cellCol = ref == null ? rowHolder.getData().size() : new CellReference(ref).getCol();
                cellType = attributes.getValue("t");
                cellStyle = attributes.getValue("s");
                value.setLength(0);
                break;
            }
            case "v":
            case "t":
                // an inline string's text is in <t>, any other cell's value in <v>
                if (inRow && "t".equals(el) == "inlineStr".equals(cellType)) {
                    inValue = true;
                    if ("v".equals(el)) {
                        value.setLength(0);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (inValue) {
            value.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        String el = local(localName, name);
        switch (el) {
            case "v":
            case "t":
                // Turned off at every closing value tag so that whitespace or other text between
                // elements is not added to the cell.
                inValue = false;
                break;
            case "c":
                if (inRow) {
                    String text = cellText(value.toString());
                    // An empty result is not stored, so get returns null for that column.
                    if (text != null && !text.isEmpty()) {
                        rowHolder.getData().put(cellCol, text);
                    }
                }
                break;
            case "row":
                inRow = false;
                // With the default isSkipEmptyRow, rows that isEmpty judges blank never reach
                // handleRow, but their numbers still advance nextRowNum.
                if (!isSkipEmptyRow() || !rowHolder.isEmpty()) {
                    handleRow(rowHolder);
                }
                break;
            default:
                break;
        }
    }

    private String cellText(String raw) {
        // A cell with no t attribute is numeric, the same as t="n"; an empty value is returned as
        // it is.
        if (cellType == null || "n".equals(cellType)) {
            if (raw.isEmpty()) {
                return raw;
            }
            if (formatDate && isDateStyle()) {
                LocalDateTime dt = DateUtil.getLocalDateTime(Double.parseDouble(raw));
                // The serial is turned into a LocalDateTime; a whole serial lands on midnight and
                // gives only the date, while a fraction such as .5 gives 12:00:00 and keeps the
                // time.
                return dt.toLocalTime().toSecondOfDay() == 0 ? dt.format(DATE) : dt.format(DATE_TIME);
            }
            try {
                // Trailing zeros are dropped without scientific notation: "12.50" gives "12.5",
                // "100" stays "100" and "1E+3" gives "1000"; text that BigDecimal rejects is
                // returned unchanged.
                return new BigDecimal(raw).stripTrailingZeros().toPlainString();
            } catch (NumberFormatException e) {
                return raw;
            }
        }
        switch (cellType) {
            case "s":
                // The raw value is an index into the shared strings table and is trimmed before
                // parsing; without a table the index text itself is returned.
                return sharedStrings == null || raw.isEmpty() ? raw
                        : sharedStrings.getItemAt(Integer.parseInt(raw.trim())).getString();
            case "b":
                // Only "1" gives "true"; "0" or any other value gives "false".
                return "1".equals(raw) ? "true" : "false";
            default:
                // str, inlineStr, e
                return raw;
        }
    }

    private boolean isDateStyle() {
        // The s attribute is a style index; a cell without it or a sheet without styles is never
        // treated as a date.
        if (stylesTable == null || cellStyle == null) {
            return false;
        }
        XSSFCellStyle style = stylesTable.getStyleAt(Integer.parseInt(cellStyle));
        if (style == null) {
            return false;
        }
        String format = style.getDataFormatString();
        // POI decides from both the format index and its format string; a style without a format
        // string is not a date.
        return format != null && DateUtil.isADateFormat(style.getDataFormat(), format);
    }
}
