/*
 * Checks the header rows of an uploaded workbook against the template: template number of row 0
 * and the entity/field keys of rows 1 and 3. Every imported field of the template must have a
 * column and every column a field, except those plug-ins name in beforeTemplateValidate; plug-ins
 * may replace the message in afterTemplateValidate. Returns the error text, empty when it fits.
 */
package kd.hr.impt.core.validate;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.impt.common.plugin.AfterTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.common.util.ImportUtil;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.MultiValueMap;

/**
 * Compares an uploaded workbook's header rows with a template configuration and returns the
 * accumulated error text. validate first requires the template number to match, returning at once
 * otherwise, then fires beforeTemplateValidate to collect fields to ignore and checks each sheet
 * in both directions: every imported template field of an entity named in the sheet's first header
 * row needs a column in the key row, and every key column needs a configured field. Errors of all
 * sheets are appended one after another, and afterTemplateValidate receives them with each sheet's
 * keys and may replace the final message.
 */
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

    /**
     * sheetRows maps each sheet name to its header rows, each a map from column index to cell
     * text; index 0 names the entities and index 2 holds the field keys.
     */
    public String validate(MultiValueMap<String, Map<Integer, String>> sheetRows, DynamicObject tpl) {
        StringBuilder errMsg = new StringBuilder();
        if (tpl == null || !templateNumber.equals(tpl.getString("number"))) {
            errMsg.append("Template number ").append(templateNumber).append(" does not match.");
            return errMsg.toString();
        }
        String mainEntity = tpl.getString("entity.number");
        // An entity mismatch is recorded but checking goes on, so further errors are appended to
        // it.
        if (pageMainEntityNum != null && !pageMainEntityNum.isEmpty() && !pageMainEntityNum.equals(mainEntity)) {
            errMsg.append("Template entity ").append(mainEntity).append(" is not ").append(pageMainEntityNum).append(".");
        }
        BeforeTemplateValidateEventArgs before = new BeforeTemplateValidateEventArgs(extParam);
        HRImpPluginEngine.fireImptPluginEvent(plugins, "beforeTemplateValidate", before);
        // Maps an entity number to the field numbers whose column check is skipped.
        Map<String, List<String>> ignore = before.getIgnoreValidateMap() == null ? new HashMap<>() : before.getIgnoreValidateMap();
        Map<String, Collection<String>> entityFields = new LinkedHashMap<>();
        sheetRows.forEach((sheet, rows) -> {
            // rows: 1..4 header rows (entity, title, key, hint); key row must be present
            if (rows.size() < 3 || rows.get(2).isEmpty()) {
                errMsg.append(sheet).append(": header rows missing.");
                return;
            }
            Set<String> owners = new HashSet<>();
            rows.get(0).values().forEach(cell -> owners.add(HIESUtil.getSplitValue(cell)));
            // LinkedHashSet keeps column order and merges duplicate keys.
            Set<String> keys = new LinkedHashSet<>(rows.get(2).values());
            entityFields.put(HIESUtil.getSplitValue(rows.get(0)), keys);
            Set<String> configured = new HashSet<>();
            for (DynamicObject field : tpl.getDynamicObjectCollection("tpltreeentryentity")) {
                String entity = field.getString("childentity");
                String number = field.getString("fieldnumber");
                // Only import fields of entities named on this sheet are expected, so a sheet of
                // one entry is not asked for another's columns.
                if (!field.getBoolean("isfield") || !field.getBoolean("isimport") || !owners.contains(entity)) {
                    continue;
                }
                configured.add(number);
                if (!ignore.getOrDefault(entity, Collections.emptyList()).contains(number)
                        && keys.stream().noneMatch(key -> ImportUtil.getLevelOneKey(key).equals(number))) {
                    errMsg.append(sheet).append(": column ").append(number).append(" is missing.");
                }
            }
            for (String key : keys) {
                // a large text's "_tag" column belongs to its field
                String field = StringUtils.removeEnd(ImportUtil.getLevelOneKey(key), "_tag");
                // Ignored fields are looked up across all entities here, unlike the per-entity
                // lookup above.
                if (!configured.contains(field) && ignore.values().stream().noneMatch(list -> list.contains(field))) {
                    errMsg.append(sheet).append(": column ").append(key).append(" is not in the template.");
                }
            }
        });
        AfterTemplateValidateEventArgs after = new AfterTemplateValidateEventArgs(extParam, entityFields, errMsg.toString());
        HRImpPluginEngine.fireImptPluginEvent(plugins, "afterTemplateValidate", after);
        // A plug-in that sets the message to null makes the result empty.
        return after.getErrorMsg() == null ? "" : after.getErrorMsg();
    }
}
