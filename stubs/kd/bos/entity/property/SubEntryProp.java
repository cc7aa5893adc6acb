/* Stand-in for the host platform's sub-entry property: entry rows nested in an entry row. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class SubEntryProp extends EntryProp {
    public SubEntryProp() {
    }

    public SubEntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
