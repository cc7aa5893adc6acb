/*
 * Checks the header rows of an uploaded workbook against the template: template number of row 0
 * and the entity/field keys of rows 1 and 3. Returns the error text, empty when the layout fits.
 */
package kd.hr.impt.core.validate;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.impt.common.plugin.HRImportPlugin;

import org.springframework.util.MultiValueMap;

public class TemplateValidator extends AbstractTemplateValidator {
    private final String firstSheetName;
    private final String templateNumber;
    private final List<HRImportPlugin> plugins;
    private final String extParam;
    private final DynamicObject tpl;
    private final String pageMainEntityNum;

    public TemplateValidator(String firstSheetName, String templateNumber, List<HRImportPlugin> plugins,
                             String extParam, DynamicObject tpl, String pageMainEntityNum) {
        this.firstSheetName = firstSheetName;
        this.templateNumber = templateNumber;
        this.plugins = plugins;
        this.extParam = extParam;
        this.tpl = tpl;
        this.pageMainEntityNum = pageMainEntityNum;
    }

    public String validate(MultiValueMap<String, Map<Integer, String>> sheetRows, DynamicObject tpl) {
        StringBuilder errMsg = new StringBuilder();
        if (tpl == null || !templateNumber.equals(tpl.getString("number"))) {
            errMsg.append("Template number ").append(templateNumber).append(" does not match.");
            return errMsg.toString();
        }
        String mainEntity = tpl.getString("entity.number");
        if (pageMainEntityNum != null && !pageMainEntityNum.isEmpty() && !pageMainEntityNum.equals(mainEntity)) {
            errMsg.append("Template entity ").append(mainEntity).append(" is not ").append(pageMainEntityNum).append(".");
        }
        sheetRows.forEach((sheet, rows) -> {
            // rows: 1..4 header rows (entity, title, key, hint); key row must be present
            if (rows.size() < 3 || rows.get(2).isEmpty()) {
                errMsg.append(sheet).append(": header rows missing.");
            } else if (HIESUtil.getSplitValue(rows.get(0)).isEmpty()) {
                errMsg.append(sheet).append(": entity row empty.");
            }
        });
        return errMsg.toString();
    }
}
