/* Stand-in for the host platform's multi-base-data value: link rows (id, fbasedataid = referenced object) of a multi base-data field. */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    public MulBasedataDynamicObjectCollection() {
    }

    public MulBasedataDynamicObjectCollection(DynamicObjectType dynamicObjectType, Object parent) {
        super(dynamicObjectType, parent);
    }
}
