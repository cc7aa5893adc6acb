/* Stand-in for the host platform's dynamic data object: property values of one row of an entity type, with typed getters and dotted paths. */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || (type != null && type.getProperties().containsKey(name));
    }

    public Object get(IDataEntityProperty prop) {
        String name = prop.getName();
        if (values.containsKey(name)) {
            return values.get(name);
        }
        Object def = prop instanceof DynamicProperty ? ((DynamicProperty) prop).getDefaultValue(this) : null;
        if (def != null) {
            values.put(name, def);
        }
        return def;
    }

    public Object get(int index) {
        return get(type.getProperties().get(index));
    }

    /** Value of a property; a dotted name ("dept.number") follows referenced objects when not itself a property. */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        IDataEntityProperty prop = type == null ? null : type.getProperty(name);
        if (prop != null) {
            return get(prop);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
        }
        return null;
    }

    public void set(IDataEntityProperty prop, Object value) {
        set(prop.getName(), value);
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index), value);
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).getParent() == null) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(name, value);
    }

    public Object getPkValue() {
        String pk = type == null ? "id" : type.getPrimaryKeyName();
        return get(pk == null ? "id" : pk);
    }

    public void setPkValue(Object value) {
        String pk = type == null ? "id" : type.getPrimaryKeyName();
        set(pk == null ? "id" : pk, value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        } else if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        } else if (v instanceof String && !((String) v).trim().isEmpty()) {
            return new BigDecimal(((String) v).trim()).longValue();
        }
        return 0L;
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        } else if (v instanceof String && !((String) v).trim().isEmpty()) {
            return new BigDecimal(((String) v).trim()).intValue();
        }
        return 0;
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        } else if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        } else if (v instanceof String) {
            String s = ((String) v).trim();
            return "true".equalsIgnoreCase(s) || "1".equals(s);
        }
        return false;
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        } else if (v instanceof Number || (v instanceof String && !((String) v).trim().isEmpty())) {
            return new BigDecimal(v.toString().trim());
        }
        return null;
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v instanceof Date) {
            return (Date) v;
        } else if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return null;
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(null, this);
        if (v == null && name.indexOf('.') < 0) {
            values.put(name, rows);
        }
        return rows;
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        LocaleString ls = new LocaleString();
        if (v != null) {
            ls.setLocaleValue(v.toString());
        }
        return ls;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + "(" + values.get("id") + ")";
    }
}
