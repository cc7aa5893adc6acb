/* Stand-in for the HR library's template designer helpers: entities of the edited template, their field-tree rows and the per-entity tab registry of a view. */
package kd.hr.hies.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hies.common.dto.CustomTabPage;

public class TemplateFormCommonUtil {
    public static final String TREE_ENTRY = "tpltreeentryentity";
    /** view -> open entity tabs (entity id -> name), first is the main entity's; the last activated is remembered. */
    private static final Map<IFormView, LinkedHashMap<String, String>> TABS = new WeakHashMap<>();
    private static final Map<IFormView, String> ACTIVE = new WeakHashMap<>();

    private TemplateFormCommonUtil() {
    }

    /** "id:number" -> name of the template's main entity, then of each related entity. */
    public static LinkedHashMap<String, String> getAllEntity(IFormView view) {
        IDataModel model = view.getModel();
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        put(map, (DynamicObject) model.getValue("entity"));
        DynamicObjectCollection relations = model.getEntryEntity("entityrelation");
        if (relations != null) {
            for (DynamicObject relation : relations) {
                put(map, relation.getDynamicObject("rentity"));
            }
        }
        return map;
    }

    private static void put(Map<String, String> map, DynamicObject entity) {
        if (entity != null) {
            map.put(entity.getString("id") + ":" + entity.getString("number"), entity.getString("name"));
        }
    }

    public static synchronized void addTabPage(IFormView view, CustomTabPage page, String entityNumber, boolean isImport,
                                               boolean isDownloadCond, boolean isOpen, boolean visible, boolean canEdit,
                                               boolean baseCanEdit, String uniqueVal, JSONObject fieldOrder, OperationStatus status) {
        TABS.computeIfAbsent(view, v -> new LinkedHashMap<>()).put(page.getKey(), page.getName());
    }

    /** Open entity tabs of the view (entity id -> name). */
    public static synchronized LinkedHashMap<String, String> getTabPages(IFormView view) {
        return new LinkedHashMap<>(TABS.getOrDefault(view, new LinkedHashMap<>()));
    }

    public static synchronized String getActiveTabPage(IFormView view) {
        return ACTIVE.get(view);
    }

    public static synchronized void removeTabPage(IFormView view, String entityId) {
        LinkedHashMap<String, String> tabs = TABS.get(view);
        if (tabs != null) {
            tabs.remove(entityId);
        }
        if (entityId != null && entityId.equals(ACTIVE.get(view))) {
            ACTIVE.remove(view);
        }
    }

    /** Removes the entity's tab and its field-tree rows. */
    public static void removeTabPageAndEntry(IFormView view, String entityId) {
        removeTabPage(view, entityId);
        DynamicObjectCollection rows = view.getModel().getEntryEntity(TREE_ENTRY);
        String entityNumber = entityNumber(entityId);
        if (rows != null) {
            rows.removeIf(row -> entityNumber != null && entityNumber.equals(row.getString("childentity")));
        }
    }

    public static synchronized void removeAllTabPage(IFormView view) {
        TABS.remove(view);
        ACTIVE.remove(view);
    }

    /** Removes every tab except the main entity's. */
    public static synchronized void removeAllTabPageExEntity(IFormView view) {
        LinkedHashMap<String, String> tabs = TABS.get(view);
        if (tabs == null || tabs.isEmpty()) {
            return;
        }
        Iterator<String> keys = tabs.keySet().iterator();
        keys.next();
        while (keys.hasNext()) {
            keys.next();
            keys.remove();
        }
    }

    public static synchronized void activeTabPage(IFormView view, String entityId) {
        ACTIVE.put(view, entityId);
    }

    public static synchronized void activeMainEntityTabPage(IFormView view) {
        LinkedHashMap<String, String> tabs = TABS.get(view);
        if (tabs != null && !tabs.isEmpty()) {
            ACTIVE.put(view, tabs.keySet().iterator().next());
        }
    }

    /** Marks the listed fields (comma separated) of the entity as must input in the field tree, editable or not. */
    public static void refreshTabPage(IFormView view, String entityId, String mustInputFields, String uniqueVal, boolean canEdit) {
        if (mustInputFields == null || mustInputFields.isEmpty()) {
            return;
        }
        List<String> fields = List.of(mustInputFields.split(","));
        DynamicObjectCollection rows = view.getModel().getEntryEntity(TREE_ENTRY);
        if (rows == null) {
            return;
        }
        String entityNumber = entityNumber(entityId);
        for (DynamicObject row : rows) {
            if (entityNumber.equals(row.getString("childentity")) && fields.contains(row.getString("fieldnumber"))) {
                row.set("ismustinput", Boolean.TRUE);
                row.set("isimport", Boolean.TRUE);
            }
        }
    }

    /** Comma-joined field numbers of the entity's tree rows marked must input. */
    public static String getEntityMustInputField(IDataModel model, String entityId) {
        List<String> fields = new ArrayList<>();
        DynamicObjectCollection rows = model.getEntryEntity(TREE_ENTRY);
        String entityNumber = entityNumber(entityId);
        if (rows != null) {
            for (DynamicObject row : rows) {
                if (entityNumber.equals(row.getString("childentity")) && row.getLong("pid") != 0 && row.getBoolean("ismustinput")) {
                    fields.add(row.getString("fieldnumber"));
                }
            }
        }
        return String.join(",", fields);
    }

    /** Comma-joined names of the entity's fields that its metadata declares must input. */
    public static String getEntityMetaMustInputField(IDataModel model, String entityId) {
        List<String> fields = new ArrayList<>();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber(entityId));
        for (IDataEntityProperty prop : type.getAllFields().values()) {
            if (prop instanceof FieldProp && ((FieldProp) prop).isMustInput()) {
                fields.add(prop.getName());
            }
        }
        return String.join(",", fields);
    }

    /** Number of the entity object with this id (tree rows hold entity numbers); any other value is taken as a number. */
    private static String entityNumber(String entity) {
        DynamicObject object = entity == null ? null : QueryServiceHelper.queryOne("bos_entityobject", "number", new QFilter[]{new QFilter("id", "=", entity)});
        return object == null ? entity : object.getString("number");
    }

    /** entity number -> {"uniqueVal": unique fields} of the main entity (mainentityuniqueval) and each related entity (entityuniqueval). */
    public static Map<String, Map<String, Object>> getAllEntityUnique(IDataModel model) {
        return collect(model, "mainentityuniqueval", "entityuniqueval");
    }

    /** entity number -> {"uniqueVal": relation fields} of each related entity (relationfield). */
    public static Map<String, Map<String, Object>> getAllEntityRelationField(IDataModel model) {
        return collect(model, null, "relationfield");
    }

    private static Map<String, Map<String, Object>> collect(IDataModel model, String mainKey, String relationKey) {
        Map<String, Map<String, Object>> map = new LinkedHashMap<>();
        DynamicObject main = (DynamicObject) model.getValue("entity");
        if (main != null && mainKey != null) {
            map.put(main.getString("number"), uniqueMap(model.getValue(mainKey)));
        }
        DynamicObjectCollection relations = model.getEntryEntity("entityrelation");
        if (relations != null) {
            for (DynamicObject relation : relations) {
                DynamicObject entity = relation.getDynamicObject("rentity");
                if (entity != null && relation.getDynamicObjectType().getProperties().containsKey(relationKey)) {
                    map.put(entity.getString("number"), uniqueMap(relation.get(relationKey)));
                }
            }
        }
        return map;
    }

    private static Map<String, Object> uniqueMap(Object value) {
        Map<String, Object> map = new HashMap<>(2);
        map.put("uniqueVal", value == null ? "" : value.toString());
        return map;
    }
}
