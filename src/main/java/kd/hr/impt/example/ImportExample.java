/*
 * Does the host's part of one import, and no more: defines the demo course entity's data (two
 * organizations), its entry among the business objects and an import template configuration for
 * it, generates the standard import template with TemplateService and, given a path, imports that
 * workbook through ImportStart and prints the import log and the saved courses.
 */
package kd.hr.impt.example;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.formplugin.plugindemo.DemoImportIgnoreFieldPlugin;
import kd.hr.impt.mservice.TemplateService;

public class ImportExample {
    public static final String TEMPLATE_NUMBER = "jnc_course_impt";
    private static final String[][] FIELDS = {
            // field key, title, required, base data import format
            {"number", "Number", "true", null},
            {"name", "Name", "true", null},
            {"age", "Age", "false", null},
            {"textfield", "Text", "false", null},
            {"org", "Organization", "false", "number"},
    };

    public static void main(String[] args) throws Exception {
        // the host's log shows warnings and errors only
        Logger.getLogger("").setLevel(Level.WARNING);
        DynamicObject tpl = defineCourseTemplate();
        String template = generateTemplate(tpl);
        System.out.println("Import template written to " + ImportFileUtil.getFileDir());
        System.out.println("  " + template);
        if (args.length == 0) {
            System.out.println("Fill it in (from row 6, e.g. C001, Java, 20, , ORG01) and run again with its path as the argument.");
            return;
        }
        ImportLog log = new ImportStart(args[0], null, null).start();
        System.out.println("Import log: " + log);
        System.out.println("Saved courses:");
        for (DynamicObject course : BusinessDataServiceHelper.load(DemoImportIgnoreFieldPlugin.ENTITY_NAME, "id,number,name,age,textfield,org", null, "number")) {
            DynamicObject org = course.getDynamicObject("org");
            System.out.println("  " + course.getString("number") + " | " + course.getString("name") + " | " + course.getInt("age")
                    + " | " + course.getString("textfield") + " | " + (org == null ? "" : org.getString("number")));
        }
    }

    /** Stores the organizations ORG01 and ORG02, the course business object and its template; returns the template. */
    public static DynamicObject defineCourseTemplate() {
        for (String number : new String[]{"ORG01", "ORG02"}) {
            DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
            org.set("number", number);
            org.set("name", "Organization " + number);
            SaveServiceHelper.save(new DynamicObject[]{org});
        }
        String entity = DemoImportIgnoreFieldPlugin.ENTITY_NAME;
        DynamicObject entityObject = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        entityObject.set("id", entity);
        entityObject.set("number", entity);
        entityObject.set("name", "Course");
        SaveServiceHelper.save(new DynamicObject[]{entityObject});
        SaveServiceHelper.save(new DynamicObject[]{BusinessDataServiceHelper.newDynamicObject("hies_diaesysparam")});

        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("hies_diaetplconf");
        tpl.set("number", TEMPLATE_NUMBER);
        tpl.set("name", "Course import");
        tpl.set("entity", entityObject);
        tpl.set("tmpltype", "IMPT");
        tpl.set("entitytype", "SE");
        tpl.set("importtype", "updateandnew");
        tpl.set("mainentityuniqueval", "number");
        tpl.set("enable", "1");
        DynamicObjectCollection fields = tpl.getDynamicObjectCollection("tpltreeentryentity");
        DynamicObject root = fields.addNew();
        root.set("id", 1L);
        root.set("pid", 0L);
        root.set("childentity", entity);
        root.set("fieldnumber", entity);
        root.set("fieldname", "Course");
        long id = 2;
        for (String[] field : FIELDS) {
            DynamicObject row = fields.addNew();
            row.set("id", id++);
            row.set("pid", 1L);
            row.set("childentity", entity);
            row.set("fieldnumber", field[0]);
            row.set("fieldname", field[1]);
            row.set("isfield", true);
            row.set("isimport", true);
            row.set("ismustinput", Boolean.parseBoolean(field[2]));
            row.set("imptattr", field[3]);
        }
        SaveServiceHelper.save(new DynamicObject[]{tpl});
        return tpl;
    }

    /** Generates the standard import template of the configuration; returns the file's path. */
    public static String generateTemplate(DynamicObject tpl) {
        Map<String, Object> param = new HashMap<>();
        param.put("tplId", tpl.getPkValue());
        Result result = new TemplateService().genStandardTpl(param, null);
        if (!result.isSuccess()) {
            throw new IllegalStateException(result.getMsg());
        }
        return (String) result.getData();
    }
}
