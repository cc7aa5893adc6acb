/* Stand-in for the host platform's dynamic object: a row of a DynamicObjectType with typed values; get(String) follows dotted paths. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            values.put(property.getName(),
                    property instanceof DynamicProperty ? ((DynamicProperty) property).createDefaultValue(this) : null);
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    /** Value of a property, or of a dotted path through referenced objects (e.g. "dept.number"); null when absent. */
    public Object get(String name) {
        if (name == null) {
            return null;
        }
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot <= 0) {
            return null;
        }
        Object head = values.get(name.substring(0, dot));
        String rest = name.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        } else if (head instanceof Map) {
            return ((Map<?, ?>) head).get(rest);
        }
        return null;
    }

    public Object get(int index) {
        return get(type.getProperties().get(index));
    }

    public Object get(IDataEntityProperty property) {
        return values.get(property.getName());
    }

    public void set(String name, Object value) {
        IDataEntityProperty property = type.getProperties().get(name);
        if (property != null) {
            set(property, value);
        } else {
            values.put(name, value);
        }
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index), value);
    }

    public void set(IDataEntityProperty property, Object value) {
        if (property instanceof DynamicProperty) {
            value = ((DynamicProperty) property).convertValue(value);
        }
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(property.getName(), value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        return toNumber(get(name)).longValue();
    }

    public int getInt(String name) {
        return toNumber(get(name)).intValue();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString().trim()) || "1".equals(value.toString().trim()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(toNumber(value).toString());
    }

    public Date getDate(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return (Date) value;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof LocaleString) {
            return (LocaleString) value;
        }
        return new LocaleString(value.toString());
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        } else if (value instanceof DynamicObject) {
            return toNumber(((DynamicObject) value).getPkValue());
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        } else if (value == null || value.toString().trim().isEmpty()) {
            return 0;
        }
        return new BigDecimal(value.toString().trim());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
