/* Stand-in for the host platform's property list: properties in declaration order, also found by name. */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private final Map<String, IDataEntityProperty> byName = new HashMap<>();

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
}
