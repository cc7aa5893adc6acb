/* Stand-in for the HR library's field-tree builder: fills the template's tree entry (tpltreeentryentity) from entity metadata and reads designer flags. */
package kd.hr.hies.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.form.IFormView;
import kd.hr.hies.common.dto.CustomTabPage;
import kd.hr.hies.common.dto.EntityFieldContext;

/**
 * Tree rows: one root row per entity (pid 0, fieldnumber = entity number), one row per field
 * (pid = the root's or the entry node's row id, fieldnumber = field name), per entry a node row
 * (fieldnumber = entry name) and an "<entry>.id" row. Every row has childentity = entity number.
 */
public class TemplateEntityFieldUtil {
    private static final String TREE_ENTRY = TemplateFormCommonUtil.TREE_ENTRY;
    private static final AtomicLong ROW_IDS = new AtomicLong(System.currentTimeMillis() * 1000);

    public static TemplateEntityFieldUtil newInstance() {
        return new TemplateEntityFieldUtil();
    }

    /** Appends the entity's root, field and entry rows (unless the entity already has rows). */
    public void addTreeEntryRow(EntityFieldContext ctx) {
        DynamicObjectCollection rows = ctx.getModel().getEntryEntity(ctx.getEntryKey());
        String entity = ctx.getEntityNumber();
        for (DynamicObject row : rows) {
            if (entity.equals(row.getString("childentity"))) {
                return;
            }
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        long rootId = addRow(rows, entity, entity, type.getDisplayName() == null ? entity : type.getDisplayName().toString(), 0L, null, ctx);
        List<String> order = fieldOrder(ctx.getFieldOrder(), entity);
        addFields(rows, entity, type, rootId, order, ctx);
        ctx.getView().updateView(ctx.getEntryKey());
    }

    private void addFields(DynamicObjectCollection rows, String entity, DynamicObjectType type, long pid, List<String> order,
                           EntityFieldContext ctx) {
        List<IDataEntityProperty> props = new ArrayList<>();
        for (IDataEntityProperty prop : type.getProperties()) {
            props.add(prop);
        }
        if (!order.isEmpty()) {
            props.sort((a, b) -> Integer.compare(index(order, a.getName()), index(order, b.getName())));
        }
        for (IDataEntityProperty prop : props) {
            if (prop instanceof EntryProp) {
                DynamicObjectType entryType = ((EntryProp) prop).getDynamicCollectionItemPropertyType();
                long entryId = addRow(rows, entity, prop.getName(), text(prop), pid, null, ctx);
                addRow(rows, entity, prop.getName() + ".id", "id", entryId, null, ctx);
                addFields(rows, entity, entryType, entryId, order, ctx);
            } else if (prop instanceof IFieldHandle && !"id".equals(prop.getName())
                    && (ctx.isImport() ? ((IFieldHandle) prop).isImportable() : ((IFieldHandle) prop).isExportable())) {
                addRow(rows, entity, prop.getName(), text(prop), pid, prop, ctx);
            }
        }
    }

    private long addRow(DynamicObjectCollection rows, String entity, String fieldNumber, String fieldName, long pid,
                        IDataEntityProperty prop, EntityFieldContext ctx) {
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        long id = ROW_IDS.incrementAndGet();
        set(row, "id", id);
        set(row, "pid", pid);
        set(row, "childentity", entity);
        set(row, "fieldnumber", fieldNumber);
        set(row, "fieldname", fieldName);
        if (prop != null) {
            boolean mustInput = prop instanceof FieldProp && ((FieldProp) prop).isMustInput();
            set(row, "isfield", Boolean.TRUE);
            set(row, "isimport", Boolean.TRUE);
            set(row, "ismustinput", mustInput);
            if (prop instanceof IBasedataField) {
                set(row, "imptattr", "number");
                set(row, "exptattr", "number,name");
            }
        }
        rows.add(row);
        return id;
    }

    private static void set(DynamicObject row, String key, Object value) {
        if (row.getDynamicObjectType().getProperties().containsKey(key)) {
            row.set(key, value);
        }
    }

    private static int index(List<String> order, String name) {
        int i = order.indexOf(name);
        return i < 0 ? Integer.MAX_VALUE : i;
    }

    private static String text(IDataEntityProperty prop) {
        return prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();
    }

    /** Field keys of the entity in the configured order: fieldOrder.<entity> is a JSON array (or its text). */
    private static List<String> fieldOrder(JSONObject fieldOrder, String entity) {
        List<String> order = new ArrayList<>();
        Object value = fieldOrder == null ? null : fieldOrder.get(entity);
        if (value instanceof String && !((String) value).isEmpty()) {
            value = JSON.parseArray((String) value);
        }
        if (value instanceof List) {
            for (Object o : (List<?>) value) {
                order.add(String.valueOf(o));
            }
        }
        return order;
    }

    /** Adds the tab of every entity and the tree rows of those that have none yet. */
    public static void buildAndRestoreFieldTree(IFormView view, IDataModel model, LinkedHashMap<String, String> allEntity,
                                                OperationStatus status) {
        boolean isImport = "IMPT".equalsIgnoreCase((String) model.getValue("tmpltype"));
        for (Map.Entry<String, String> entry : allEntity.entrySet()) {
            String entity = addTabPage(view, entry, isImport, status);
            newInstance().addTreeEntryRow(new EntityFieldContext(model, view, entity, TREE_ENTRY, isImport,
                    mustInputIsOpen(model), mustInputCanEdit(model), baseCanEdit(model), "", null));
        }
    }

    /**
     * Drops the whole tree and builds it again for all entities, fields in the given order, with their
     * tabs; a field row that replaces one of the same entity and field keeps that row's settings.
     */
    public static void rebuildEntryEntityAndInit(IFormView view, IDataModel model, boolean isImport, boolean isDownloadCond,
                                                 boolean isOpen, boolean keep, boolean canEdit, boolean baseCanEdit,
                                                 LinkedHashMap<String, String> allEntity, OperationStatus status,
                                                 JSONObject fieldOrder, Map<String, Map<String, Object>> uniqueMap) {
        Map<String, DynamicObject> replaced = new HashMap<>();
        for (DynamicObject row : model.getEntryEntity(TREE_ENTRY)) {
            replaced.put(row.getString("childentity") + "|" + row.getString("fieldnumber"), row);
        }
        model.deleteEntryData(TREE_ENTRY);
        for (Map.Entry<String, String> entry : allEntity.entrySet()) {
            String entity = addTabPage(view, entry, isImport, status);
            Map<String, Object> unique = uniqueMap == null ? null : uniqueMap.get(entity);
            newInstance().addTreeEntryRow(new EntityFieldContext(model, view, entity, TREE_ENTRY, isImport, isOpen,
                    canEdit, baseCanEdit, unique == null ? "" : String.valueOf(unique.get("uniqueVal")), fieldOrder));
        }
        for (DynamicObject row : model.getEntryEntity(TREE_ENTRY)) {
            DynamicObject old = replaced.get(row.getString("childentity") + "|" + row.getString("fieldnumber"));
            if (old == null) {
                continue;
            }
            for (IDataEntityProperty prop : row.getDynamicObjectType().getProperties()) {
                if (!"id".equals(prop.getName()) && !"pid".equals(prop.getName()) && !"seq".equals(prop.getName())) {
                    row.set(prop.getName(), old.get(prop.getName()));
                }
            }
        }
        view.updateView(TREE_ENTRY);
    }

    /** Adds the tab of an "id:number" -> name entity as the form does; returns the entity number. */
    private static String addTabPage(IFormView view, Map.Entry<String, String> entity, boolean isImport, OperationStatus status) {
        String[] idNumber = entity.getKey().split(":");
        TemplateFormCommonUtil.addTabPage(view, new CustomTabPage(idNumber[0], entity.getValue()), idNumber[1], isImport,
                false, false, true, false, false, "", null, status);
        return idNumber[1];
    }

    /** For the style dialog: {tabPageKey, tabPageName} -> field number -> {"seq", "name"} of the entity's imported fields. */
    public static Map<JSONObject, Map<String, Object>> getEntityCssMap(IDataModel model, LinkedHashMap<String, String> allEntity) {
        Map<JSONObject, Map<String, Object>> map = new LinkedHashMap<>();
        DynamicObjectCollection rows = model.getEntryEntity(TREE_ENTRY);
        for (Map.Entry<String, String> entity : allEntity.entrySet()) {
            String[] idNumber = entity.getKey().split(":");
            JSONObject tab = new JSONObject();
            tab.put("tabPageKey", idNumber[0]);
            tab.put("tabPageName", entity.getValue());
            Map<String, Object> fields = new LinkedHashMap<>();
            int seq = 0;
            for (DynamicObject row : rows) {
                if (idNumber[1].equals(row.getString("childentity")) && row.getLong("pid") != 0 && row.getBoolean("isimport")) {
                    JSONObject field = new JSONObject();
                    field.put("seq", seq++);
                    field.put("name", row.getString("fieldname"));
                    fields.put(row.getString("fieldnumber"), field);
                }
            }
            map.put(tab, fields);
        }
        return map;
    }

    /** Must-input settings can be changed unless the import type only creates bills (new, updateandnew). */
    public static boolean mustInputCanEdit(IDataModel model) {
        String importType = (String) model.getValue("importtype");
        return !"new".equals(importType) && !"updateandnew".equals(importType);
    }

    /** Base data match attributes can be chosen on import templates. */
    public static boolean baseCanEdit(IDataModel model) {
        return "IMPT".equalsIgnoreCase((String) model.getValue("tmpltype"));
    }

    /** Must-input control applies to import templates that do not only update. */
    public static boolean mustInputIsOpen(IDataModel model) {
        return "IMPT".equalsIgnoreCase((String) model.getValue("tmpltype")) && !"update".equals(model.getValue("importtype"));
    }
}
