/* Stand-in for the host platform's dynamic object type: a named, ordered set of DynamicProperty that creates DynamicObjects. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private String name;
    private LocaleString displayName;
    private DynamicObjectType parent;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public void registerProperty(DynamicProperty property) {
        property.setParent(this);
        properties.add(property);
        property.setOrdinal(properties.indexOf(property));
    }

    public DynamicSimpleProperty registerSimpleProperty(String name, Class<?> type, Object defaultValue) {
        DynamicSimpleProperty property = new DynamicSimpleProperty(name, type, defaultValue);
        registerProperty(property);
        return property;
    }

    @Override
    public IDataEntityProperty getPrimaryKey() {
        // This stub finds the primary key by looking up a property named "id", whereas the
        // platform's type returns whichever property is marked as its primary key.
        return properties.get("id");
    }

    @Override
    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
