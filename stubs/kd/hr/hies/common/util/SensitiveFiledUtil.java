/* Stand-in for the HR library's sensitive-field helper: picks the field control rule of an org and masks values a user may not export. */
package kd.hr.hies.common.util;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.ListField;
import kd.bos.permission.api.FieldControlRule;

public class SensitiveFiledUtil {
    private SensitiveFiledUtil() {
    }

    /** The rule of the org from a map org id -> rule, the single rule given, or null. */
    public static FieldControlRule getFieldControlRule(long mainOrgId, Object fieldControlRules) {
        if (fieldControlRules instanceof FieldControlRule) {
            return (FieldControlRule) fieldControlRules;
        }
        if (fieldControlRules instanceof Map) {
            Object rule = ((Map<?, ?>) fieldControlRules).get(mainOrgId);
            return rule instanceof FieldControlRule ? (FieldControlRule) rule : null;
        }
        return null;
    }

    /** A field may be exported in clear unless the rule lists it (or its base field) as not readable. */
    public static boolean isCanExport(FieldControlRule rule, String fieldKey) {
        if (rule == null || fieldKey == null) {
            return true;
        }
        Collection<String> noRead = rule.getNoReadFields();
        String base = fieldKey.contains(".") ? fieldKey.substring(0, fieldKey.indexOf('.')) : fieldKey;
        return noRead == null || !(noRead.contains(fieldKey) || noRead.contains(base));
    }

    /** The value itself when it may be exported, otherwise masked: first and last character kept, the rest '*'. */
    public static Object tryDeSensitiveValue(DynamicObject data, KeyValue kv, ListField listField, String value,
                                             boolean canExport, Object sensitiveArgs, String entityName) {
        if (canExport || value == null || value.isEmpty()) {
            return value;
        }
        if (value.length() <= 2) {
            return "**".substring(0, value.length());
        }
        StringBuilder sb = new StringBuilder(value.length());
        sb.append(value.charAt(0));
        for (int i = 1; i < value.length() - 1; i++) {
            sb.append('*');
        }
        return sb.append(value.charAt(value.length() - 1)).toString();
    }
}
