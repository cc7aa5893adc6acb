/* Stand-in for the host platform's collection property: entry rows (DynamicObjects of an item type) of a DynamicObject. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {
    private IDataEntityType itemType;

    public DynamicCollectionProperty() {
        setPropertyType(DynamicObjectCollection.class);
    }

    public DynamicCollectionProperty(String name, IDataEntityType itemType) {
        super(name, DynamicObjectCollection.class);
        this.itemType = itemType;
    }

    @Override
    public IDataEntityType getItemType() {
        return itemType;
    }

    public void setItemType(IDataEntityType itemType) {
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return (DynamicObjectType) itemType;
    }

    /** A new object starts with an empty collection of the item type. */
    @Override
    public Object getDefaultValue(DynamicObject owner) {
        return new DynamicObjectCollection((DynamicObjectType) itemType, owner);
    }
}
