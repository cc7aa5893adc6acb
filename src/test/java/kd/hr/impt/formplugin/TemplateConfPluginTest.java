package kd.hr.impt.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Toolbar;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.datamanager.MemoryDataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.init.ImportStartTest;
import kd.hr.impt.example.ImportExample;
import kd.hr.impt.mservice.TemplateService;

class TemplateConfPluginTest {
    @TempDir
    static Path dir;

    @BeforeEach
    void defineCourse() {
        System.setProperty("hies.file.dir", dir.toString());
        MemoryDataStore.clear();
        ImportExample.defineCourseTemplate();
    }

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

        assertFalse(view.invokeOperation("save"));
        assertTrue(view.getTipNotifications().get(0).contains("“实体数据替换唯一值”"), view.getTipNotifications().toString());
        assertTrue(view.getErrorNotifications().get(0).contains("请填写完整编码或名称"), view.getErrorNotifications().toString());
        assertEquals(1, BusinessDataServiceHelper.load("hies_diaetplconf", "id", null).length);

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
}
