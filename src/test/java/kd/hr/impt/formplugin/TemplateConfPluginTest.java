/*
 * Drives the template configuration form hies_diaetplconf through FormView: field edits, toolbar
 * clicks, the field style dialog and saving. It then checks what the saved template generates,
 * previews and imports. Each test starts from an empty store with the example course template
 * defined again, and it uses the workbook helpers of ImportStartTest.
 */
package kd.hr.impt.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Toolbar;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.datamanager.MemoryDataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hies.common.util.TemplateFormCommonUtil;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.init.ImportStartTest;
import kd.hr.impt.example.ImportExample;
import kd.hr.impt.mservice.TemplateService;
import kd.hr.impt.mservice.TemplateServiceTest;

class TemplateConfPluginTest {
    @TempDir
    static Path dir;

    /**
     * The example course template defined before each test; a test must save it before the form or
     * the generator can read its changes.
     */
    DynamicObject tpl;

    @BeforeEach
    void defineCourse() {
        System.setProperty("hies.file.dir", dir.toString());
        MemoryDataStore.clear();
        tpl = ImportExample.defineCourseTemplate();
    }

    /**
     * Opens a blank template form with no primary key, so it starts a new template.
     */
    static FormView openNewTemplate() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hies_diaetplconf");
        return FormView.open(parameter);
    }

    @Test
    void templateConfiguredInTheFormIsSavedAndImports() throws Exception {
        FormView view = openNewTemplate();
        IDataModel model = view.getModel();
        model.setValue("entity", "jnc_course");
        ((Toolbar) view.getControl("toobar_field")).itemClick(TemplateConfPlugin.BTN_PREVIEW, null);
        model.setValue("number", "course_form");
        model.setValue("name", "Course form");

        // The first save is refused because the unique value field is empty, giving the tip and
        // the error asserted. The template count stays at one, so nothing was stored.
        assertFalse(view.invokeOperation("save"));
        assertTrue(view.getTipNotifications().get(0).contains("“实体数据替换唯一值”"), view.getTipNotifications().toString());
        assertTrue(view.getErrorNotifications().get(0).contains("请填写完整编码或名称"), view.getErrorNotifications().toString());
        assertEquals(1, BusinessDataServiceHelper.load("hies_diaetplconf", "id", null).length);

        // Once the unique value field is number, the save succeeds. The template generated from
        // the new primary key imports C001 and C003 and refuses row 7, whose name is blank.
        model.setValue("mainentityuniqueval", "number");
        assertTrue(view.invokeOperation("save"), view.getErrorNotifications().toString());
        Map<String, Object> param = new HashMap<>();
        param.put("tplId", model.getDataEntity().getPkValue());
        String template = (String) new TemplateService().genStandardTpl(param, null).getData();
        ImportLog log = new ImportStart(ImportStartTest.fill(template,
                new String[]{"C001", "Java"}, new String[]{"C002", ""}, new String[]{"C003", "Go"}), null, null).start();

        assertEquals(2, log.getSuccessCount(), log.getErrors().toString());
        assertEquals(Arrays.asList(7), Arrays.asList(ImportStartTest.errorsByRow(log).keySet().toArray()));
    }

    @Test
    void fieldStyleDialogReturnsTheStoredStyleMergeAndOrderToThePreviewAndTheImport() throws Exception {
        // The style JSON is keyed by entity, then field, then style key. The merge JSON maps each
        // entity to groups, each with a title and the fields it spans.
        tpl.set("fieldstyle", "{\"jnc_course\":{\"number\":{\"bgcolor\":\"#FF0000\"}}}");
        tpl.set("fieldmerge", "{\"jnc_course\":[{\"name\":\"Course\",\"fields\":[\"number\",\"name\"]}]}");
        SaveServiceHelper.save(new DynamicObject[]{tpl});
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("hies_diaetplconf");
        parameter.setPkId(tpl.getPkValue());
        FormView view = FormView.open(parameter);
        Toolbar toolbar = view.getControl("toobar_field");
        assertEquals(Collections.singleton("jnc_course"), TemplateFormCommonUtil.getTabPages(view).keySet());
        // textfield is taken out of the import before the dialog opens, so it is missing from the
        // returned field order.
        view.getModel().setValue("isimport", false, treeRow(view, "textfield"));

        toolbar.itemClick(TemplateConfPlugin.BTN_CONFIGCSS, null);
        // The dialog is fetched through the session by the page id of the form the main view
        // showed. Its inner report receives entityNumber as a custom parameter.
        FormView dialog = (FormView) SessionManager.getCurrent().getView(view.getShownForms().get(0).getPageId());
        assertEquals("jnc_course", dialog.getShownForms().get(0).getCustomParam("entityNumber"));
        ((Button) dialog.getControl("btnok")).click();
        dialog.close();

        // Read after OK and close. fieldorder lists the entity's importable fields in order,
        // without textfield.
        JSONObject returned = (JSONObject) dialog.getReturnData();
        assertEquals("[\"number\",\"name\",\"age\",\"org\"]", returned.getJSONObject("fieldorder").getString("jnc_course"));
        assertFalse(view.getModel().getEntryEntity("tpltreeentryentity").get(treeRow(view, "textfield")).getBoolean("isimport"));
        assertEquals("#FF0000", JSON.parseObject((String) view.getModel().getValue("fieldstyle")).getJSONObject("jnc_course").getJSONObject("number").getString("bgcolor"));
        toolbar.itemClick(TemplateConfPlugin.BTN_PREVIEW, null);
        Sheet sheet = TemplateServiceTest.read(view.getDownloadUrls().get(0)).getSheetAt(0);
        // The preview merges columns 0 to 1, which are number and name from the merge group, and
        // fills the number header cell with the stored red.
        assertTrue(sheet.getMergedRegions().stream().anyMatch(r -> r.getFirstColumn() == 0 && r.getLastColumn() == 1), sheet.getMergedRegions().toString());
        assertEquals("FFFF0000", ((XSSFCellStyle) sheet.getRow(2).getCell(0).getCellStyle()).getFillForegroundXSSFColor().getARGBHex());

        assertTrue(view.invokeOperation("save"), view.getErrorNotifications().toString());
        String template = ImportExample.generateTemplate(tpl);
        sheet = TemplateServiceTest.read(template).getSheetAt(0);
        // After saving, header row 3 of the generated template no longer shows textfield, yet both
        // rows import.
        sheet.getRow(3).forEach(cell -> assertNotEquals("textfield", cell.getStringCellValue()));
        ImportLog log = new ImportStart(ImportStartTest.fill(template, new String[]{"C001", "Java"}, new String[]{"C002", "Go"}), null, null).start();
        assertEquals(2, log.getTotalCount(), log.toString());
        assertEquals(2, log.getSuccessCount(), log.toString());
        assertEquals(2, BusinessDataServiceHelper.load("jnc_course", "id", null).length);
    }

    @Test
    void entitiesWhoseIdIsNotTheirNumberGetTheirFieldRowsAndLoseTabsAndRowsWhenTheTemplateTurnsSingleEntityOrChangesItsMainEntity() {
        // These entity objects have ids that differ from their numbers. Tabs are keyed by id,
        // while tree rows carry the entity number in childentity.
        ImportStartTest.saveEntityObject("course_id", "jnc_course");
        ImportStartTest.saveEntityObject("org_id", "bos_org");
        FormView view = openNewTemplate();
        IDataModel model = view.getModel();
        model.setValue("entity", "course_id");
        assertEquals(Collections.singleton("course_id"), TemplateFormCommonUtil.getTabPages(view).keySet());
        assertTrue(treeRow(view, "name") >= 0);
        model.getEntryEntity("tpltreeentryentity").forEach(row -> assertEquals("jnc_course", row.getString("childentity")));

        // A multi-entity export template with a relation to org_id shows a second tab and adds
        // bos_org rows. Switching back to single entity removes both.
        model.setValue("entitytype", "MESS");
        model.setValue("rentity", "org_id", model.createNewEntryRow("entityrelation"));
        model.setValue("tmpltype", "EXPT");
        assertEquals(Arrays.asList("course_id", "org_id"), Arrays.asList(TemplateFormCommonUtil.getTabPages(view).keySet().toArray()));
        assertTrue(model.getEntryEntity("tpltreeentryentity").stream().anyMatch(row -> "bos_org".equals(row.getString("childentity"))));
        model.setValue("entitytype", "SE");
        assertEquals(Collections.singleton("course_id"), TemplateFormCommonUtil.getTabPages(view).keySet());
        model.getEntryEntity("tpltreeentryentity").forEach(row -> assertEquals("jnc_course", row.getString("childentity")));

        // Changing the main entity replaces the tab and the tree rows with those of bos_org.
        model.setValue("entity", "org_id");
        assertEquals(Collections.singleton("org_id"), TemplateFormCommonUtil.getTabPages(view).keySet());
        assertTrue(treeRow(view, "number") >= 0);
        model.getEntryEntity("tpltreeentryentity").forEach(row -> assertEquals("bos_org", row.getString("childentity")));
    }

    static int treeRow(FormView view, String field) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity("tpltreeentryentity");
        // Gives the index of the first row whose fieldnumber matches. Optional.get throws
        // NoSuchElementException if no row has that field.
        return rows.indexOf(rows.stream().filter(row -> field.equals(row.getString("fieldnumber"))).findFirst().get());
    }
}
