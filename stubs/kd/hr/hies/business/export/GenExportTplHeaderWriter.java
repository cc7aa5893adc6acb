/* Stand-in for the HR library's export template header writer: the same header rows as the import template (see GenImportTplHeaderWriter), without dropdowns. */
package kd.hr.hies.business.export;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hies.business.impt.GenImportTplHeaderWriter;

public class GenExportTplHeaderWriter {
    private GenExportTplHeaderWriter() {
    }

    /** Writes the header of format (and its entries) from column offset; returns the next free column. */
    public static int writeHeader(Workbook wb, Sheet sheet, ExportSheetStyle styles, ExportHeaderWriterFormat format,
                                  int offset, DynamicObject templateData, ExportDataWriterFormat dataWriterFormat,
                                  boolean existMergeCol) {
        return GenImportTplHeaderWriter.write(sheet, null, styles, format, offset, templateData, dataWriterFormat, existMergeCol);
    }
}
