/*
 * Runs whole imports through ImportStart against the in-memory store. Each test fills rows into a
 * workbook generated from the example course template, calls start(), then checks the ImportLog
 * counts, the messages per row and the records saved. Set-up clears the store and regenerates the
 * template, so every test starts from the same empty data. Tear-down undoes the data rules, the
 * denied org functions and the user switches that some tests make. TemplateConfPluginTest also
 * uses fill, errorsByRow and saveEntityObject.
 */
package kd.hr.impt.core.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.datamanager.MemoryDataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.org.service.OrgService;
import kd.bos.permission.api.PermissionService;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.impt.business.ImportTaskClick;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.plugin.AfterParseBillDataEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.example.ImportExample;
import kd.hr.impt.formplugin.plugindemo.DemoImportIgnoreFieldPlugin;

public class ImportStartTest {
    /**
     * Being static, it is one directory shared by every test in the class, and the copies made by
     * fill are written beside the template inside it.
     */
    @TempDir
    static Path dir;
    /**
     * Path of the workbook generated from the example template, made again before each test.
     */
    String template;

    @BeforeEach
    void defineTemplate() {
        System.setProperty("hies.file.dir", dir.toString());
        // Clearing here removes records saved by the previous test, including any template changes
        // it stored, before the template is defined again.
        MemoryDataStore.clear();
        template = ImportExample.generateTemplate(ImportExample.defineCourseTemplate());
    }

    @AfterEach
    void allowAll() {
        // Permission rules, denied org functions and the current user are reset after every test,
        // so a test that narrows them affects no other test.
        PermissionService.reset();
        OrgService.reset();
        RequestContext.get().setCurrUserId(1L);
    }

    /** Copy of the workbook with the given cells in the rows below its last header row (null or "" leaves a cell empty). */
    public static String fill(String workbook, String[]... rows) throws Exception {
        XSSFWorkbook wb;
        try (InputStream in = new FileInputStream(workbook)) {
            wb = new XSSFWorkbook(in);
        }
        Sheet sheet = wb.getSheetAt(0);
        for (int i = 0; i < rows.length; i++) {
            // getLastRowNum() + 1 appends below the last existing row, so the first array lands
            // right under the header rows. The import log reports that row as 6: in the first test
            // C002 is row 7 and the repeated C001 is row 9.
            Row row = sheet.createRow(sheet.getLastRowNum() + 1);
            for (int j = 0; j < rows[i].length; j++) {
                // Null or empty entries get no cell at all, and an array shorter than the header
                // leaves the trailing columns blank.
                if (rows[i][j] != null && !rows[i][j].isEmpty()) {
                    row.createCell(j).setCellValue(rows[i][j]);
                }
            }
        }
        // A nanoTime name gives each copy its own file next to the source, so several fills in one
        // test do not overwrite each other.
        String path = Path.of(workbook).resolveSibling(System.nanoTime() + ".xlsx").toString();
        try (OutputStream out = new FileOutputStream(path)) {
            wb.write(out);
        }
        return path;
    }

    public static Map<Integer, String> errorsByRow(ImportLog log) {
        // Collectors.toMap throws IllegalStateException if two error entries share a row number.
        // The messages of one row are joined with "; ".
        return log.getAllRowErrors().stream().collect(Collectors.toMap(ImportRowErrorLog::getRowNum, e -> String.join("; ", e.getMessages())));
    }

    static List<String> saved(String entity) {
        // Gives one "number|name|orgNumber" string per record, sorted by number; the org part is
        // empty when the record has no org.
        return Arrays.stream(BusinessDataServiceHelper.load(entity, "number,name,org", null, "number"))
                .map(c -> c.getString("number") + "|" + c.getString("name") + "|" + (c.getDynamicObject("org") == null ? "" : c.getDynamicObject("org").getString("number")))
                .collect(Collectors.toList());
    }

    /** Stores an entity object (a business object the template may name) with this id and number. */
    public static DynamicObject saveEntityObject(String id, String number) {
        DynamicObject entityObject = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        entityObject.set("id", id);
        entityObject.set("number", number);
        entityObject.set("name", number);
        // Other tests pass this object as a template's entity, and some pass the same string as
        // both id and number.
        SaveServiceHelper.save(new DynamicObject[]{entityObject});
        return entityObject;
    }

    /** The example template, not yet saved, moved onto the entity: its business object and its tree rows. */
    static DynamicObject templateOn(String entity) {
        // Loads the stored example template by its number. The changes made here are not saved, so
        // the caller must save the template before generating from it.
        DynamicObject tpl = BusinessDataServiceHelper.loadSingle("hies_diaetplconf", new QFilter[]{new QFilter("number", "=", ImportExample.TEMPLATE_NUMBER)});
        tpl.set("entity", saveEntityObject(entity, entity));
        tpl.getDynamicObjectCollection("tpltreeentryentity").forEach(row -> {
            row.set("childentity", entity);
            // Rows with pid 0 are the tree's root entity rows, so only they get the entity number
            // as their fieldnumber; field rows keep their own field numbers.
            if (row.getLong("pid") == 0) {
                row.set("fieldnumber", entity);
            }
        });
        return tpl;
    }

    /**
     * Columns are number, name, age, textfield and org number. Rows 6 and 10 (C001, C004) pass.
     * Row 7 lacks a name, row 8 has a non-numeric age and the unknown ORG99, and row 9 repeats
     * C001, so its message cites row 6. That gives total 5 and success 2.
     */
    @Test
    void goodRowsAreSavedAndEachRefusedRowIsLoggedWithItsNumber() throws Exception {
        ImportLog log = new ImportStart(fill(template,
                new String[]{"C001", "Java", "20", "", "ORG01"},
                new String[]{"C002", "", "21"},
                new String[]{"C003", "Go", "x", "", "ORG99"},
                new String[]{"C001", "Again", "22"},
                new String[]{"C004", "SQL", "23", "text", "ORG02"}), null, null).start();

        assertEquals(5, log.getTotalCount());
        assertEquals(2, log.getSuccessCount());
        Map<Integer, String> errors = errorsByRow(log);
        assertEquals(Arrays.asList(7, 8, 9), errors.keySet().stream().sorted().collect(Collectors.toList()));
        assertTrue(errors.get(7).contains("Name"), errors.get(7));
        assertTrue(errors.get(8).contains("Age") && errors.get(8).contains("ORG99"), errors.get(8));
        assertTrue(errors.get(9).contains("6"), errors.get(9));
        assertEquals(Arrays.asList("C001|Java|ORG01", "C004|SQL|ORG02"), saved("jnc_course"));
    }

    /**
     * The second import uses the same number C001, so it changes the name and org of the stored
     * record rather than adding one, and a single record remains.
     */
    @Test
    void anImportedKeyUpdatesTheStoredRecord() throws Exception {
        new ImportStart(fill(template, new String[]{"C001", "Java", "20", "", "ORG01"}), null, null).start();
        ImportLog log = new ImportStart(fill(template, new String[]{"C001", "Java 17", "21", "", "ORG02"}), null, null).start();

        assertEquals(1, log.getSuccessCount(), log.toString());
        assertEquals(Arrays.asList("C001|Java 17|ORG02"), saved("jnc_course"));
    }

    /**
     * With importtype set to delete, C001 is removed. C009 has no stored record, so its row (7) is
     * logged as an error. C002 stays with an empty org because it was first imported without one.
     */
    @Test
    void aDeleteTemplateRemovesTheStoredRecordsOfItsKeys() throws Exception {
        new ImportStart(fill(template, new String[]{"C001", "Java"}, new String[]{"C002", "Go"}), null, null).start();
        DynamicObject tpl = BusinessDataServiceHelper.loadSingle("hies_diaetplconf", new QFilter[]{new QFilter("number", "=", ImportExample.TEMPLATE_NUMBER)});
        tpl.set("importtype", "delete");
        SaveServiceHelper.save(new DynamicObject[]{tpl});

        ImportLog log = new ImportStart(fill(template, new String[]{"C001"}, new String[]{"C009"}), null, null).start();

        assertEquals(1, log.getSuccessCount(), log.toString());
        assertTrue(errorsByRow(log).containsKey(7), log.toString());
        assertEquals(Arrays.asList("C002|Go|"), saved("jnc_course"));
    }

    @Test
    void baseDataOutsideTheUsersDataRuleIsRefused() throws Exception {
        // The data rule limits the org property of jnc_course to ORG01, so the ORG02 row (7) is
        // refused with the message asserted below.
        PermissionService.setDataRuleForBdProp("jnc_course", "org", new QFilter("number", "=", "ORG01"));
        ImportLog log = new ImportStart(fill(template,
                new String[]{"C001", "Java", "20", "", "ORG01"},
                new String[]{"C002", "Go", "21", "", "ORG02"}), null, null).start();

        assertEquals(1, log.getSuccessCount(), log.toString());
        assertTrue(errorsByRow(log).get(7).contains("无权限"), log.toString());
    }

    /**
     * Templates the jnc_bdtest entity, whose save operation rejects the single row. The
     * validator's message is recorded against that bill's row 6 and nothing is saved.
     */
    @Test
    void errorsOfTheSaveOperationsValidatorsReachTheRowsOfTheirBills() throws Exception {
        DynamicObject tpl = templateOn("jnc_bdtest");
        SaveServiceHelper.save(new DynamicObject[]{tpl});
        String workbook = fill(ImportExample.generateTemplate(tpl), new String[]{"C001", "Java"});

        ImportLog log = new ImportStart(workbook, null, null).start();

        assertEquals(0, log.getSuccessCount());
        assertTrue(errorsByRow(log).get(6).contains("校验失败！"), log.toString());
    }

    @Test
    void theDemoPluginsHandlersRefuseTheRowsBreakingTheirRulesAndItsRepeatCheckIsOff() throws Exception {
        // The template gets DemoImportIgnoreFieldPlugin and two extra importable fields, start and
        // end, under the tree row whose id is 1.
        DynamicObject tpl = BusinessDataServiceHelper.loadSingle("hies_diaetplconf", new QFilter[]{new QFilter("number", "=", ImportExample.TEMPLATE_NUMBER)});
        tpl.set("plugin", DemoImportIgnoreFieldPlugin.class.getName());
        for (String field : new String[]{"start", "end"}) {
            DynamicObject row = tpl.getDynamicObjectCollection("tpltreeentryentity").addNew();
            row.set("pid", 1L);
            row.set("childentity", "jnc_course");
            row.set("fieldnumber", field);
            row.set("fieldname", field);
            row.set("isfield", true);
            row.set("isimport", true);
        }
        SaveServiceHelper.save(new DynamicObject[]{tpl});
        // number, name, age, textfield, org.number, org.name, start, end, controlFlag, cusfield
        ImportLog log = new ImportStart(fill(ImportExample.generateTemplate(tpl),
                new String[]{"C001", "Java", "", "", "", "", "", "", "Y", "1"},
                new String[]{"C002", "Go", "", "t", "", "", "", "", "Y", ""},
                new String[]{"C003", "SQL", "", "", "", "", "", "x", "N", ""},
                new String[]{"C004", "C", "", "t", "", "", "a", "x", "Y", "2"},
                new String[]{"C001", "Again", "", "", "", "", "", "", "N", ""}), null, null).start();

        // Rows 6, 7 and 8 are refused, citing textfield, cusfield and start. Rows 9 and 10 are
        // saved, and row 10 repeats C001 without being refused. The saved numbers carry the suffix
        // shown in the assertion.
        Map<Integer, String> errors = errorsByRow(log);
        assertEquals(Arrays.asList(6, 7, 8), errors.keySet().stream().sorted().collect(Collectors.toList()), log.toString());
        assertTrue(errors.get(6).contains("textfield") && errors.get(7).contains("cusfield") && errors.get(8).contains("start"), log.toString());
        assertEquals(Arrays.asList("C001_777_777|Again|", "C004_777_777|C|"), saved("jnc_course"));
    }

    @Test
    void aTemplateWithoutTheDemoPluginsColumnIsRefusedWithItsMessage() throws Exception {
        // The plug-in is passed as the second constructor argument. The plain template lacks the
        // column that plug-in requires, so the whole import fails with the message asserted.
        ImportLog log = new ImportStart(fill(template, new String[]{"C001", "Java"}), DemoImportIgnoreFieldPlugin.class.getName(), null).start();

        assertTrue(log.getErrors().toString().contains("模板不符合规范"), log.toString());
    }

    @Test
    void aWorkbookWithoutItsTemplateNumberRowIsRefusedWithAMessage() throws Exception {
        XSSFWorkbook wb;
        try (InputStream in = new FileInputStream(fill(template, new String[]{"C001", "Java"}))) {
            wb = new XSSFWorkbook(in);
        }
        // Removing sheet row 0 drops the row that holds the template number, so the import cannot
        // identify its template and saves nothing.
        wb.getSheetAt(0).removeRow(wb.getSheetAt(0).getRow(0));
        String path = dir.resolve("no-number.xlsx").toString();
        try (OutputStream out = new FileOutputStream(path)) {
            wb.write(out);
        }

        ImportLog log = new ImportStart(path, null, null).start();

        assertTrue(log.getErrors().toString().contains("Template number"), log.toString());
        assertEquals(0, log.getSuccessCount());
    }

    @Test
    void theTaskListOfTheCurrentUserFindsTheRunsTaskAndNotAnotherUsers() throws Exception {
        // User 2 imports first and then user 1 imports, so the store holds one task of each user's
        // run.
        RequestContext.get().setCurrUserId(2L);
        new ImportStart(fill(template, new String[]{"C002", "Go"}), null, null).start();
        RequestContext.get().setCurrUserId(1L);
        String mine = fill(template, new String[]{"C001", "Java"});
        new ImportStart(mine, null, null).start();
        ImportTaskClick click = new ImportTaskClick();
        click.setMainView(new FormView(new FormShowParameter()));

        // The click opens a task list. Loading tasks with that list's own filter must return only
        // the file imported by the current user, user 1.
        click.click(new ClickEventArgs("1"));

        ListShowParameter list = (ListShowParameter) ((FormView) click.getMainView()).getShownForms().get(0);
        DynamicObject[] tasks = BusinessDataServiceHelper.load(list.getBillFormId(), "file", new QFilter[]{list.getListFilterParameter().getFilter()});
        assertEquals(Arrays.asList(mine), Arrays.stream(tasks).map(t -> t.getString("file")).collect(Collectors.toList()));
    }

    /** Gives a booking without an organization the default one, by its id alone, as a plug-in may. */
    public static class DefaultOrgPlugin implements HRImportPlugin {
        /**
         * Static, so the test can set it before ImportStart creates the plug-in; it holds a
         * primary key, not a loaded object.
         */
        static Object defaultOrgId;

        @Override
        public void afterParseBillData(AfterParseBillDataEventArgs args) {
            // getData().getData() is the parsed bill JSON, keyed by entity number.
            JSONObject booking = args.getData().getData().getJSONObject("jnc_booking");
            // Only a booking with no org key gets the default, so a row that names ORG01 keeps it.
            if (booking != null && !booking.containsKey("org")) {
                booking.put("org", new JSONObject(Collections.singletonMap("id", defaultOrgId)));
            }
        }
    }

    @Test
    void controlledBaseDataOfAnotherOrgAndADefaultOrgWithoutTheFunctionAreRefusedAtTheirRows() throws Exception {
        // The orgs are sorted by number, so orgs[1] is the second org. Each org gets a room
        // numbered "R" plus its own number, with that org as its use org.
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "id,number", null, "number");
        for (DynamicObject org : orgs) {
            DynamicObject room = BusinessDataServiceHelper.newDynamicObject("jnc_room");
            room.set("number", "R" + org.getString("number"));
            room.set("name", "Room of " + org.getString("number"));
            room.set("useorg", org);
            SaveServiceHelper.save(new DynamicObject[]{room});
        }
        DynamicObject tpl = templateOn("jnc_booking");
        DynamicObject roomRow = tpl.getDynamicObjectCollection("tpltreeentryentity").addNew();
        roomRow.set("pid", 1L);
        roomRow.set("childentity", "jnc_booking");
        roomRow.set("fieldnumber", "room");
        roomRow.set("isfield", true);
        roomRow.set("isimport", true);
        // The room is imported by its number, so a row's room cell is matched against the rooms
        // saved above.
        roomRow.set("imptattr", "number");
        SaveServiceHelper.save(new DynamicObject[]{tpl});
        DefaultOrgPlugin.defaultOrgId = orgs[1].getPkValue();
        // The default org, orgs[1], is denied the jnc function, so a booking given that org
        // through the plug-in cannot be saved.
        OrgService.denyOrgFunction(orgs[1].getLong("id"), "jnc");

        // number, name, age, textfield, org.number, org.name, room.number, room.name
        ImportLog log = new ImportStart(fill(ImportExample.generateTemplate(tpl),
                new String[]{"B001", "Java", "", "", "ORG01", "", "RORG02"},
                new String[]{"B002", "Go"},
                new String[]{"B003", "SQL", "", "", "ORG01", "", "RORG01"}), DefaultOrgPlugin.class.getName(), null).start();

        // Row 6 names RORG02, the room of another org, under ORG01 and is refused citing it. Row 7
        // has no org and gets the denied default. Only B003 (row 8) is saved.
        Map<Integer, String> errors = errorsByRow(log);
        assertEquals(Arrays.asList(6, 7), errors.keySet().stream().sorted().collect(Collectors.toList()), log.toString());
        assertTrue(errors.get(6).contains("RORG02"), log.toString());
        assertEquals(Arrays.asList("B003|SQL|ORG01"), saved("jnc_booking"));
    }
}
