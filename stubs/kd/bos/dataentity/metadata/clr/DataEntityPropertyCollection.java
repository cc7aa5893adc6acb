/* Stand-in for the host platform's property list: properties in declaration order, also found by name. */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private final Map<String, IDataEntityProperty> byName = new HashMap<>();

    public DataEntityPropertyCollection() {
    }

    /** A new list holding the given properties, which can be changed without touching the owner's own list. */
    public DataEntityPropertyCollection(Collection<IDataEntityProperty> properties, IDataEntityType owner, boolean readOnly) {
        properties.forEach(this::add);
    }

    @Override
    public boolean add(IDataEntityProperty property) {
        IDataEntityProperty old = byName.put(property.getName(), property);
        if (old != null) {
            remove(old);
        }
        return super.add(property);
    }

    public IDataEntityProperty get(String name) {
        return name == null ? null : byName.get(name);
    }

    public boolean containsKey(String name) {
        return name != null && byName.containsKey(name);
    }

    /** The collection (entry) properties; with onlyDynamic false the same list, since every collection here is dynamic. */
    public List<ICollectionProperty> getCollectionProperties(boolean onlyDynamic) {
        List<ICollectionProperty> result = new ArrayList<>();
        for (IDataEntityProperty property : this) {
            if (property instanceof ICollectionProperty) {
                result.add((ICollectionProperty) property);
            }
        }
        return result;
    }
}
