/* Stand-in for the host platform's main entity type: an entity read from metadata JSON with app, main org and operation validators. */
package kd.bos.entity;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private String appId;
    private String mainOrg;
    private final Map<String, List<String>> operations = new HashMap<>();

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

    public Map<String, List<String>> getOperations() {
        return operations;
    }

    /** Validator class names declared for the operation (empty when none). */
    public List<String> getOperationValidators(String opKey) {
        return operations.getOrDefault(opKey, Collections.emptyList());
    }

    /** This entity and all its (nested) entry types, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(DynamicObjectType type, Map<String, EntityType> all) {
        all.put(type.getName(), (EntityType) type);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                collect(((EntryProp) property).getItemType(), all);
            }
        }
    }
}
