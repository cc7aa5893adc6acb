/* Stand-in for the host platform's main entity type: an entity read from metadata with app, main org and operations. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends RefEntityType {
    private String appId;
    private String mainOrg;
    private final Map<String, List<String>> operationValidators = new HashMap<>();

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    public List<String> getOperationValidators(String opKey) {
        return operationValidators.getOrDefault(opKey, new ArrayList<>());
    }

    /** Whether the entity's definition has the operation. */
    public boolean hasOperation(String opKey) {
        return operationValidators.containsKey(opKey);
    }

    public void setOperationValidators(String opKey, List<String> validators) {
        operationValidators.put(opKey, validators);
    }

    /** All fields of the entity and its entries (nested), keyed by name; entry properties themselves excluded. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collectFields(this, fields);
        return fields;
    }

    private static void collectFields(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                collectFields(((DynamicCollectionProperty) prop).getDynamicCollectionItemPropertyType(), fields);
            } else {
                fields.putIfAbsent(prop.getName(), prop);
            }
        }
    }

    /** The entity itself and all its (nested) entry types, keyed by name. */
    public Map<String, DynamicObjectType> getAllEntities() {
        Map<String, DynamicObjectType> entities = new LinkedHashMap<>();
        collectEntities(this, entities);
        return entities;
    }

    private static void collectEntities(DynamicObjectType type, Map<String, DynamicObjectType> entities) {
        entities.put(type.getName(), type);
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                collectEntities(((DynamicCollectionProperty) prop).getDynamicCollectionItemPropertyType(), entities);
            }
        }
    }
}
