/*
 * Tests the import service's template generation and validation against a course template that is
 * redefined before each test. Each generated workbook is read back with POI and checked cell by
 * cell through cell, by row and column. Rows 0 to 4 hold the header and the first data row is 5.
 * The cases cover the standard template, condition data, columns added by an import plugin, the
 * extended template with caller rows, validation of an uploaded file, the note-column flag of the
 * export writers, and removal of the temporary workbook.
 */
package kd.hr.impt.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.datamanager.MemoryDataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hies.common.dto.Result;
import kd.hr.impt.business.template.ExcelTemplateGenerate;
import kd.hr.impt.business.template.ExportWriterBuilder;
import kd.hr.impt.example.ImportExample;
import kd.hr.impt.formplugin.plugindemo.DemoImportIgnoreFieldPlugin;

public class TemplateServiceTest {
    /**
     * Static, so JUnit creates one folder for the whole class and every test writes into it.
     */
    @TempDir
    static Path dir;
    DynamicObject tpl;

    @BeforeEach
    void defineTemplate() {
        // The file cache resolves its folder from this property on each save, so generated files
        // land in the temporary folder.
        System.setProperty("hies.file.dir", dir.toString());
        MemoryDataStore.clear();
        // The store is cleared first, so each test starts from a freshly defined template rather
        // than one changed by an earlier test.
        tpl = ImportExample.defineCourseTemplate();
    }

    /**
     * XSSFWorkbook reads the whole stream in its constructor, so the file can be closed before the
     * workbook is used; the caller never closes the returned workbook.
     */
    public static XSSFWorkbook read(String path) throws Exception {
        try (InputStream in = new FileInputStream(path)) {
            return new XSSFWorkbook(in);
        }
    }

    /**
     * Gives null for a missing row or cell instead of throwing, so an assertion fails with a
     * value. getStringCellValue still throws for a numeric cell.
     */
    static String cell(Sheet sheet, int row, int col) {
        return sheet.getRow(row) == null || sheet.getRow(row).getCell(col) == null ? null : sheet.getRow(row).getCell(col).getStringCellValue();
    }

    /**
     * Row 0 holds the template title, row 1 the entity, row 2 the display names (with * on
     * Number), row 3 the field keys and row 4 the text under each column.
     */
    @Test
    void standardTemplateHasTheHeaderRowsOfItsConfiguration() throws Exception {
        Sheet sheet = read(ImportExample.generateTemplate(tpl)).getSheetAt(0);
        assertEquals("Course import#jnc_course_impt", cell(sheet, 0, 0));
        assertEquals("Course#jnc_course", cell(sheet, 1, 0));
        assertEquals("*Number", cell(sheet, 2, 0));
        assertEquals("Age", cell(sheet, 2, 2));
        assertEquals("数字", cell(sheet, 4, 2));
        assertEquals("org.number", cell(sheet, 3, 4));
    }

    @Test
    void conditionDataIsWrittenBelowTheHeader() throws Exception {
        // Only tplId is needed here. conditionData maps entity number to field key to the objects
        // whose values fill that column.
        Map<String, Object> param = new HashMap<>();
        param.put("tplId", tpl.getPkValue());
        Map<String, DynamicObject[]> fields = new HashMap<>();
        fields.put("org", BusinessDataServiceHelper.load("bos_org", "id,number,name", null, "number"));
        Map<String, Map<String, DynamicObject[]>> conditionData = new HashMap<>();
        conditionData.put("jnc_course", fields);

        Result result = new TemplateService().genStandardTpl(param, conditionData);

        // The result data is the path of the saved workbook. The org numbers go into column 4, the
        // org.number column, starting at row 5 just below the header. ORG01 before ORG02 depends
        // on the order in which the load returns them.
        Sheet sheet = read((String) result.getData()).getSheetAt(0);
        assertEquals("ORG01", cell(sheet, 5, 4));
        assertEquals("ORG02", cell(sheet, 6, 4));
    }

    @Test
    void importPluginOfThePageAddsItsHeaderColumns() throws Exception {
        Map<String, Object> param = new HashMap<>();
        param.put("tplId", tpl.getPkValue());
        // The plugin is passed by class name, and conditionData may be null.
        param.put("importPlugin", DemoImportIgnoreFieldPlugin.class.getName());

        Sheet sheet = read((String) new TemplateService().genStandardTpl(param, null).getData()).getSheetAt(0);

        // The plugin's keys land in columns 6 and 7 of the key row, next to the configured
        // columns.
        assertEquals(DemoImportIgnoreFieldPlugin.CONTROL_FLAG, cell(sheet, 3, 6));
        assertEquals("cusfield", cell(sheet, 3, 7));
    }

    @Test
    void extendedTemplateWritesTheCallersRowsBelowTheHeader() throws Exception {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("tplId", tpl.getPkValue());
        // Each caller row maps a column index to a map holding the cell value under val. Column 0
        // gets C001 and column 1 gets Java.
        Map<Integer, Map<String, Object>> row = new HashMap<>();
        row.put(0, Collections.singletonMap("val", "C001"));
        row.put(1, Collections.singletonMap("val", "Java"));
        Map<String, List<Map<Integer, Map<String, Object>>>> userData = new HashMap<>();
        userData.put("jnc_course", Collections.singletonList(row));

        Sheet sheet = read(ExcelTemplateGenerate.genExtentTpl(new FormView(parameter), null, userData)).getSheetAt(0);

        // Unlike the standard template, row 3 of the extended one shows the bare key number. The
        // caller's row is still written at row 5.
        assertEquals("number", cell(sheet, 3, 0));
        assertEquals("C001", cell(sheet, 5, 0));
        assertEquals("Java", cell(sheet, 5, 1));
    }

    @Test
    void uploadedTemplateIsCheckedAgainstItsConfiguration() throws Exception {
        String template = ImportExample.generateTemplate(tpl);
        TemplateService service = new TemplateService();
        // The untouched template must pass before the failing cases mean anything.
        assertTrue(service.templateValidate(template, "jnc_course", null, null).isSuccess());

        // The same file checked against another entity must fail, and the message must name that
        // entity.
        Result otherEntity = service.templateValidate(template, "bos_org", null, null);
        XSSFWorkbook wb = read(template);
        // The age key in row 3, column 2 is replaced by agex. The change goes to a new file, so
        // the original template stays as generated.
        wb.getSheetAt(0).getRow(3).removeCell(wb.getSheetAt(0).getRow(3).getCell(2));
        wb.getSheetAt(0).getRow(3).createCell(2).setCellValue("agex");
        String renamed = dir.resolve("renamed.xlsx").toString();
        try (OutputStream out = new FileOutputStream(renamed)) {
            wb.write(out);
        }
        Result renamedKey = service.templateValidate(renamed, "jnc_course", null, null);

        assertFalse(otherEntity.isSuccess());
        assertTrue(otherEntity.getMsg().contains("bos_org"), otherEntity.getMsg());
        assertFalse(renamedKey.isSuccess());
        // One renamed key must give two findings: the configured column age is missing, and agex
        // is unknown. Each message is passed as the failure text.
        assertTrue(renamedKey.getMsg().contains("column age is missing") && renamedKey.getMsg().contains("agex is not in the template"), renamedKey.getMsg());
    }

    @Test
    void noteColumnIsShownWhateverRowComesFirst() {
        // Passing null filters loads the single system parameter object that build needs.
        DynamicObject sysparam = BusinessDataServiceHelper.loadSingle("hies_diaesysparam", (QFilter[]) null);
        DynamicObjectCollection rows = tpl.getDynamicObjectCollection("tpltreeentryentity");
        // An extra tree row for jnc_course.id under pid 1 is appended after the configured rows,
        // and the first writer must still report a note column.
        DynamicObject idRow = rows.addNew();
        idRow.set("pid", 1L);
        idRow.set("childentity", "jnc_course");
        idRow.set("fieldnumber", "jnc_course.id");
        assertTrue(new ExportWriterBuilder().build(tpl, sysparam, new HashMap<>()).get(0).isHasFieldimportdesc());

        rows.remove(idRow);
        // The extra row is dropped and the first row is rotated to the end. A note is then set on
        // the row now at index 1, so the flag must not depend on which row comes first.
        rows.add(rows.remove(0));
        rows.get(1).set("fieldimportdesc", "Course name");
        assertTrue(new ExportWriterBuilder().build(tpl, sysparam, new HashMap<>()).get(0).isHasFieldimportdesc());
    }

    @Test
    void generationLeavesNoTempWorkbookBehind() {
        List<String> paths = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord r) {
                // getMessage returns the raw text before any parameter substitution, so the path
                // is found only if it is part of that text.
                if (r.getMessage().startsWith("saveAndUploadFile_temp.path=")) {
                    paths.add(r.getMessage().substring("saveAndUploadFile_temp.path=".length()));
                }
            }
            @Override
            public void flush() {
            }
            @Override
            public void close() {
            }
        };
        // The handler is attached to the logger named after ExcelTemplateGenerate, so it sees only
        // that class's records.
        Logger logger = Logger.getLogger(ExcelTemplateGenerate.class.getName());
        logger.addHandler(handler);
        try {
            ImportExample.generateTemplate(tpl);
        } finally {
            // Removed in finally, so a failing generation does not leave the handler on a logger
            // shared with other tests.
            logger.removeHandler(handler);
        }
        // Exactly one temporary workbook must be logged, and that file must no longer exist once
        // generation returns.
        assertEquals(1, paths.size());
        assertFalse(new File(paths.get(0)).exists(), paths.get(0));
    }
}
