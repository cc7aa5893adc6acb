/* Stand-in for the host platform's entity metadata cache: builds entity types from classpath JSON metadata/<entity>.json or registered JSON. */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.*;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> DEFINITIONS = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        if (entityName == null) {
            throw new KDBizException("entity name is null");
        }
        MainEntityType type = CACHE.get(entityName);
        if (type == null) {
            JSONObject json = getFormMetadata(entityName);
            if (json == null) {
                throw new KDBizException("entity metadata not found: " + entityName);
            }
            type = parse(json);
            CACHE.putIfAbsent(entityName, type);
            type = CACHE.get(entityName);
        }
        return type;
    }

    /** The entity type used to load a subset of fields; the full type serves every selection here. */
    public static DynamicObjectType getSubDataEntityType(String entityName, Collection<String> selectFields) {
        return getDataEntityType(entityName);
    }

    /** Registers (or replaces) an entity from metadata JSON text of the same form as the classpath files. */
    public static MainEntityType register(String json) {
        MainEntityType type = parse(JSONObject.parseObject(json));
        CACHE.put(type.getName(), type);
        return type;
    }

    /** The whole definition of the form or entity (fields, and for a form its "controls", "plugins" and "formType"), or null when there is none. */
    public static JSONObject getFormMetadata(String formId) {
        JSONObject definition = DEFINITIONS.get(formId);
        if (definition == null) {
            String json = readResource("metadata/" + formId + ".json");
            if (json == null) {
                return null;
            }
            DEFINITIONS.putIfAbsent(formId, JSONObject.parseObject(json));
            definition = DEFINITIONS.get(formId);
        }
        return definition;
    }

    private static String readResource(String path) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = EntityMetadataCache.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(path)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new KDBizException("cannot read " + path + ": " + e.getMessage());
        }
    }

    private static MainEntityType parse(JSONObject json) {
        String name = json.getString("name");
        MainEntityType type = "basedata".equals(json.getString("kind")) ? new BasedataEntityType(name) : new MainEntityType(name);
        type.setDisplayName(new LocaleString(json.getString("displayName") == null ? name : json.getString("displayName")));
        type.setAppId(json.getString("appId"));
        type.setMainOrg(json.getString("mainOrg"));
        if (json.getString("numberProperty") != null) {
            type.setNumberProperty(json.getString("numberProperty"));
        }
        if (json.getString("nameProperty") != null) {
            type.setNameProperty(json.getString("nameProperty"));
        }
        addProperties(type, json.getJSONArray("properties"));
        JSONObject ops = json.getJSONObject("operations");
        if (ops != null) {
            for (String op : ops.keySet()) {
                JSONArray arr = ops.getJSONArray(op);
                List<String> validators = new ArrayList<>();
                for (int i = 0; arr != null && i < arr.size(); i++) {
                    validators.add(arr.getString(i));
                }
                type.setOperationValidators(op, validators);
            }
        }
        return type;
    }

    private static void addProperties(DynamicObjectType type, JSONArray props) {
        PKFieldProp id = new PKFieldProp("id");
        id.setSysField(true);
        type.registerProperty(id);
        for (int i = 0; props != null && i < props.size(); i++) {
            JSONObject p = props.getJSONObject(i);
            if ("id".equals(p.getString("name"))) {
                continue;
            }
            type.registerProperty(createProperty(p));
        }
    }

    private static DynamicProperty createProperty(JSONObject p) {
        String name = p.getString("name");
        String kind = p.getString("type") == null ? "text" : p.getString("type");
        String ref = p.getString("refEntity");
        DynamicProperty prop;
        switch (kind) {
            case "varchar": prop = new VarcharProp(name); break;
            case "largetext": prop = new LargeTextProp(name); break;
            case "muliLangText": prop = new MuliLangTextProp(name); break;
            case "integer": prop = new IntegerProp(name); break;
            case "long": prop = new LongProp(name); break;
            case "bigint": prop = new BigIntProp(name); break;
            case "decimal":
                DecimalProp dp = new DecimalProp(name);
                if (p.containsKey("scale")) {
                    dp.setScale(p.getIntValue("scale"));
                }
                prop = dp;
                break;
            case "boolean": prop = new BooleanProp(name); break;
            case "date": prop = new DateProp(name); break;
            case "datetime": prop = new DateTimeProp(name); break;
            case "time": prop = new TimeProp(name); break;
            case "combo":
            case "mulcombo":
                ComboProp cp = "combo".equals(kind) ? new ComboProp(name) : new MulComboProp(name);
                JSONArray items = p.getJSONArray("items");
                for (int i = 0; items != null && i < items.size(); i++) {
                    JSONObject it = items.getJSONObject(i);
                    String value = it.getString("value");
                    cp.getComboItems().add(new ValueMapItem(null, value, new LocaleString(it.getString("name") == null ? value : it.getString("name"))));
                }
                prop = cp;
                break;
            case "basedata":
            case "org":
            case "mainorg":
            case "itemclass":
            case "flex":
                BasedataProp bp;
                if ("org".equals(kind)) {
                    bp = new OrgProp();
                } else if ("mainorg".equals(kind)) {
                    bp = new MainOrgProp();
                } else if ("itemclass".equals(kind)) {
                    bp = new ItemClassProp();
                    ((ItemClassProp) bp).setTypePropName(p.getString("typeProp"));
                } else if ("flex".equals(kind)) {
                    bp = new FlexProp();
                    ((FlexProp) bp).setBasePropertyKey(p.getString("baseProp"));
                } else {
                    bp = new BasedataProp();
                }
                bp.setName(name);
                bp.setBaseEntityId(ref == null && !"basedata".equals(kind) ? "bos_org" : ref);
                bp.setOrgProp(p.getString("orgProp"));
                prop = bp;
                break;
            case "mulbasedata":
                MulBasedataProp mp = new MulBasedataProp(name, ref);
                mp.setOrgProp(p.getString("orgProp"));
                prop = mp;
                break;
            case "entry":
            case "subentry":
                // Entry rows here get a plain DynamicObjectType, so instanceof EntryType checks
                // fail on them; on the platform an entry's row type is an EntryType.
                DynamicObjectType item = new DynamicObjectType(name);
                item.setDisplayName(new LocaleString(p.getString("displayName") == null ? name : p.getString("displayName")));
                addProperties(item, p.getJSONArray("properties"));
                EntryProp ep = "entry".equals(kind) ? new EntryProp(name, item) : new SubEntryProp(name, item);
                ep.setEntryMustInput(p.getBooleanValue("mustInput"));
                prop = ep;
                break;
            case "attachment": prop = new AttachmentProp(name); break;
            case "admindivision": prop = new AdminDivisionProp(name); break;
            default: prop = new TextProp(name); break;
        }
        prop.setDisplayName(new LocaleString(p.getString("displayName") == null ? name : p.getString("displayName")));
        if (prop instanceof BasedataProp) {
            ((BasedataProp) prop).setMustInput(p.getBooleanValue("mustInput"));
        } else if (prop instanceof MulBasedataProp) {
            ((MulBasedataProp) prop).setMustInput(p.getBooleanValue("mustInput"));
        } else if (prop instanceof FieldProp) {
            FieldProp fp = (FieldProp) prop;
            fp.setMustInput(p.getBooleanValue("mustInput"));
            fp.setSysField(p.getBooleanValue("sysField"));
            if (p.containsKey("importable")) {
                fp.setImportable(p.getBooleanValue("importable"));
            }
            if (p.containsKey("exportable")) {
                fp.setExportable(p.getBooleanValue("exportable"));
            }
        }
        return prop;
    }
}
