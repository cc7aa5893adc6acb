/* Reads import template configurations (hies_diaetplconf). */
package kd.hr.impt.business.templateConf;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TemplateConfService {

    /** All templates with the given number: normally one; none or several are reported by the caller. */
    public static List<DynamicObject> getByNumber(String number) {
        return Arrays.asList(BusinessDataServiceHelper.load("hies_diaetplconf", "id",
                new QFilter[]{new QFilter("number", "=", number)}));
    }
}
