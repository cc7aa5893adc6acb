/* Stand-in for the HR library's metadata helpers: template entities, base-data main properties and select attributes read from entity metadata. */
package kd.hr.hies.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IBasedataField;
import kd.bos.orm.query.QFilter;

public class MethodUtil {
    private static final Set<String> HR_PERSON_ENTITIES = new HashSet<>();

    static {
        HR_PERSON_ENTITIES.add("hrpi_depempf7query");
        HR_PERSON_ENTITIES.add("hrpi_employeef7query");
    }

    private MethodUtil() {
    }

    /** The template's main entity followed by its related entities (entityrelation), without duplicates. */
    public static List<String> getTplAllEntitys(DynamicObject tpl) {
        Set<String> entities = new LinkedHashSet<>();
        String main = tpl.getString("entity.id");
        if (main != null && !main.isEmpty()) {
            entities.add(main);
        }
        DynamicObjectCollection relations = tpl.getDynamicObjectCollection("entityrelation");
        if (relations != null) {
            for (DynamicObject relation : relations) {
                String entity = relation.getString("rentity.id");
                if (entity != null && !entity.isEmpty()) {
                    entities.add(entity);
                }
            }
        }
        return new ArrayList<>(entities);
    }

    /** Property names of a base data entity under the keys "number", "name", "enable", "status" (only those it has). */
    public static Map<String, Object> getBdMainProp(String bdEntityName) {
        Map<String, Object> map = new HashMap<>(4);
        MainEntityType type = EntityMetadataCache.getDataEntityType(bdEntityName);
        String number = "number";
        String name = "name";
        if (type instanceof BasedataEntityType) {
            number = ((BasedataEntityType) type).getNumberProperty();
            name = ((BasedataEntityType) type).getNameProperty();
        }
        if (number != null && type.getProperties().containsKey(number)) {
            map.put("number", number);
        }
        if (name != null && type.getProperties().containsKey(name)) {
            map.put("name", name);
        }
        if (type.getProperties().containsKey("enable")) {
            map.put("enable", "enable");
        }
        if (type.getProperties().containsKey("status")) {
            map.put("status", "status");
        }
        return map;
    }

    /** Like getBdMainProp; person query entities keep number and name under "person". */
    public static Map<String, Object> getHRPersonMainProp(String bdEntityName) {
        if (!HR_PERSON_ENTITIES.contains(bdEntityName)) {
            Map<String, Object> map = getBdMainProp(bdEntityName);
            map.put("id", "id");
            return map;
        }
        Map<String, Object> map = new HashMap<>(4);
        map.put("number", "person.number");
        map.put("name", "person.name");
        map.put("id", "id");
        return map;
    }

    /** Filter limiting a base data entity to initialised data; entities here have no initialisation state, so null. */
    public static QFilter getDataInitQFilter(String bdEntityName) {
        return null;
    }

    /** Display names of the referenced entity's number and name properties under "number" and "name". */
    public static Map<String, String> getBdNumberNameText(IDataEntityProperty prop) {
        Map<String, String> map = new HashMap<>(2);
        String numberText = ResManager.loadKDString("编码", "MethodUtil_0", "hrmp-hies-import", new Object[0]);
        String nameText = ResManager.loadKDString("名称", "MethodUtil_1", "hrmp-hies-import", new Object[0]);
        if (prop instanceof IBasedataField && ((IBasedataField) prop).getComplexType() instanceof BasedataEntityType) {
            BasedataEntityType type = (BasedataEntityType) ((IBasedataField) prop).getComplexType();
            numberText = displayName(type, type.getNumberProperty(), numberText);
            nameText = displayName(type, type.getNameProperty(), nameText);
        }
        map.put("number", numberText);
        map.put("name", nameText);
        return map;
    }

    private static String displayName(BasedataEntityType type, String propName, String defaultText) {
        IDataEntityProperty prop = propName == null ? null : type.getProperties().get(propName);
        if (prop == null || prop.getDisplayName() == null) {
            return defaultText;
        }
        String text = prop.getDisplayName().getLocaleValue();
        return text == null || text.isEmpty() ? defaultText : text;
    }

    /** The select fields whose first path segment is a property of the entity. */
    public static Set<String> filterNotExistField(Set<String> fields, String entityName) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        Set<String> result = new LinkedHashSet<>();
        for (String field : fields) {
            String first = field.split("\\.")[0].trim();
            if (type.getProperties().containsKey(first)) {
                result.add(field.trim());
            }
        }
        return result;
    }

    /** For every base data field of the entity (entries included): the number and name properties of the referenced entity. */
    public static Map<String, Set<String>> getAllRefBdSelectedAtrr(String entityName) {
        Map<String, Set<String>> map = new HashMap<>();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        for (Map.Entry<String, IDataEntityProperty> entry : type.getAllFields().entrySet()) {
            IDataEntityProperty prop = entry.getValue();
            if (prop instanceof IBasedataField && ((IBasedataField) prop).getComplexType() instanceof BasedataEntityType) {
                BasedataEntityType refType = (BasedataEntityType) ((IBasedataField) prop).getComplexType();
                Set<String> attrs = new HashSet<>();
                if (refType.getNumberProperty() != null) {
                    attrs.add(refType.getNumberProperty());
                }
                if (refType.getNameProperty() != null) {
                    attrs.add(refType.getNameProperty());
                }
                map.put(entry.getKey(), attrs);
            }
        }
        return map;
    }

    /** Makes the given request context the current one of this thread's work. */
    public static void syncRequestTraceId(RequestContext rc) {
        if (rc != null) {
            RequestContext.set(rc);
        }
    }

    /** The app a service of the given app is dispatched to: the app itself. */
    public static String getRouteAppId(String appId) {
        return appId;
    }
}
