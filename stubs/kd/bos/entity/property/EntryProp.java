/* Stand-in for the host platform's entry property: the rows of an entry of an entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends DynamicCollectionProperty {
    private boolean entryMustInput;

    public EntryProp() {
    }

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }

    public boolean isEntryMustInput() {
        return entryMustInput;
    }

    public void setEntryMustInput(boolean entryMustInput) {
        this.entryMustInput = entryMustInput;
    }
}
