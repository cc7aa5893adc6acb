/* Stand-in for the HR library's export attribute helper: the attributes of a base data field's referenced entity that an export can show. */
package kd.hr.hies.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.form.field.ComboItem;

public class TemplateExportAttrUtil {
    private TemplateExportAttrUtil() {
    }

    /** number, name, number_name and the other text attributes of the referenced entity, as choosable items. */
    public static List<ComboItem> getF7ReferAttrs(IDataEntityProperty prop) {
        List<ComboItem> items = new ArrayList<>();
        Map<String, IDataEntityProperty> attrs = getF7ReferAttrsProp(prop);
        for (Map.Entry<String, IDataEntityProperty> attr : attrs.entrySet()) {
            LocaleString caption = attr.getValue().getDisplayName();
            items.add(new ComboItem(caption == null ? new LocaleString(attr.getKey()) : caption, attr.getKey()));
        }
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("编码##名称", "TemplateExportAttrUtil_0", "hrmp-hies-import", new Object[0])), "number_name"));
        return items;
    }

    /** Attribute name -> property of the referenced entity: its number and name first, then the other text properties. */
    public static Map<String, IDataEntityProperty> getF7ReferAttrsProp(IDataEntityProperty prop) {
        Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
        if (!(prop instanceof IBasedataField) || !(((IBasedataField) prop).getComplexType() instanceof BasedataEntityType)) {
            return map;
        }
        BasedataEntityType type = (BasedataEntityType) ((IBasedataField) prop).getComplexType();
        putIfPresent(map, type, type.getNumberProperty());
        putIfPresent(map, type, type.getNameProperty());
        for (IDataEntityProperty p : type.getProperties()) {
            if ((p instanceof TextProp || p instanceof VarcharProp || p instanceof MuliLangTextProp) && !map.containsKey(p.getName())) {
                map.put(p.getName(), p);
            }
        }
        return map;
    }

    private static void putIfPresent(Map<String, IDataEntityProperty> map, BasedataEntityType type, String name) {
        IDataEntityProperty p = name == null ? null : type.getProperties().get(name);
        if (p != null) {
            map.put(name, p);
        }
    }
}
