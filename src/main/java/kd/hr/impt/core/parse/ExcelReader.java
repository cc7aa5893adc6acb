/*
 * Streams the sheets of a local .xlsx file through a SheetHandler with POI's XSSFReader and a SAX
 * XMLReader, so large files are read without loading the workbook. A handler ends a sheet early by
 * throwing KDBizException with error code 908; reading then goes on with the next sheet.
 */
package kd.hr.impt.core.parse;

import java.io.File;
import java.io.InputStream;

import kd.bos.exception.KDBizException;
import kd.hr.impt.core.init.ImportStart;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.util.XMLHelper;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.StylesTable;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ExcelReader {
    public static final String TERMINAL_CODE = "908";
    /** Lets the reader stop between sheets once the import is stopped; may be null. */
    private final ImportStart importStart;

    public ExcelReader(ImportStart importStart) {
        this.importStart = importStart;
    }

    /**
     * Reads every sheet in workbook order. formatDate: numeric cells with a date format are given as
     * "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss" instead of their serial number.
     */
    public void read(File file, SheetHandler handler, boolean formatDate) throws Exception {
        try (OPCPackage pkg = OPCPackage.open(file, PackageAccess.READ)) {
            XSSFReader reader = new XSSFReader(pkg);
            ReadOnlySharedStringsTable sharedStrings = new ReadOnlySharedStringsTable(pkg);
            StylesTable styles = reader.getStylesTable();
            XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) reader.getSheetsData();
            while (sheets.hasNext()) {
                if (importStart != null && importStart.isStoped()) {
                    break;
                }
                try (InputStream in = sheets.next()) {
                    handler.startSheet(sheets.getSheetName(), sharedStrings, styles, formatDate);
                    XMLReader xmlReader = XMLHelper.newXMLReader();
                    xmlReader.setContentHandler(handler);
                    try {
                        xmlReader.parse(new InputSource(in));
                    } catch (KDBizException e) {
                        if (e.getErrorCode() == null || !TERMINAL_CODE.equals(e.getErrorCode().getCode())) {
                            throw e;
                        }
                    }
                }
            }
        }
    }
}
