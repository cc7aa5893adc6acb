/* Stand-in for the host platform's linked entry property: an entry not drilled into on export. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class LinkEntryProp extends EntryProp {
    public LinkEntryProp() {
    }

    public LinkEntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
