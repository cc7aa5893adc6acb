/* Stand-in for the host platform's row collection: a list of DynamicObjects of one item type (entries, query results). */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

import java.util.ArrayList;
import java.util.Collection;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType itemType;
    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent, Collection<DynamicObject> rows) {
        this(itemType, parent);
        if (rows != null) {
            addAll(rows);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public void setDynamicObjectType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** Appends a new empty row of the item type and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (row != null && row.getParent() == null && parent != null) {
            row.setParent(parent);
        }
        return super.add(row);
    }
}
