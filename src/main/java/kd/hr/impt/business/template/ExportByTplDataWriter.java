/*
 * Writes converted export rows onto a template sheet: row i of the data goes to sheet row
 * start + i, each entry column index -> cell map; the cell text is the map's "val" and its
 * "style" (a CellStyle) is applied when present.
 */
package kd.hr.impt.business.template;

import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class ExportByTplDataWriter {
    private final Sheet sheet;
    private final List<Map<Integer, Map<String, Object>>> datas;

    public ExportByTplDataWriter(Sheet sheet, List<Map<Integer, Map<String, Object>>> datas) {
        this.sheet = sheet;
        this.datas = datas;
    }

    public void write(int startRow) {
        int rowNum = startRow;
        for (Map<Integer, Map<String, Object>> rowData : datas) {
            Row row = sheet.getRow(rowNum);
            if (row == null) {
                row = sheet.createRow(rowNum);
            }
            for (Map.Entry<Integer, Map<String, Object>> entry : rowData.entrySet()) {
                Map<String, Object> cellData = entry.getValue();
                if (cellData == null) {
                    continue;
                }
                Cell cell = row.getCell(entry.getKey());
                if (cell == null) {
                    cell = row.createCell(entry.getKey());
                }
                Object val = cellData.get("val");
                cell.setCellValue(val == null ? "" : String.valueOf(val));
                Object style = cellData.get("style");
                if (style instanceof CellStyle) {
                    cell.setCellStyle((CellStyle) style);
                }
            }
            rowNum++;
        }
    }
}
