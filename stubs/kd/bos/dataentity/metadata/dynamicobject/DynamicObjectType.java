/* Stand-in for the host platform's dynamic entity type: name, display name and ordered properties of DynamicObjects. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private String name;
    private LocaleString displayName;
    private IDataEntityType parent;
    private String primaryKeyName = "id";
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

    public String getExtendName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public <T extends IDataEntityProperty> T addProperty(T property) {
        if (property instanceof DynamicProperty) {
            DynamicProperty dp = (DynamicProperty) property;
            dp.setParent(this);
            dp.setOrdinal(properties.size());
            if (dp instanceof DynamicCollectionProperty) {
                IDataEntityType item = ((DynamicCollectionProperty) dp).getItemType();
                if (item instanceof DynamicObjectType && item.getParent() == null) {
                    ((DynamicObjectType) item).setParent(this);
                }
            }
        }
        properties.add(property);
        return property;
    }

    public DynamicProperty registerSimpleProperty(String propName, Class<?> type) {
        return addProperty(new DynamicSimpleProperty(propName, type));
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    @Override
    public DynamicProperty getProperty(String propName) {
        return (DynamicProperty) properties.get(propName);
    }

    @Override
    public IDataEntityProperty getPrimaryKey() {
        return properties.get(primaryKeyName);
    }

    public String getPrimaryKeyName() {
        return primaryKeyName;
    }

    public void setPrimaryKeyName(String primaryKeyName) {
        this.primaryKeyName = primaryKeyName;
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
