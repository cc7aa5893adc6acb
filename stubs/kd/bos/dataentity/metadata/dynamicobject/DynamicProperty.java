/* Stand-in for the host platform's dynamic property: a named, typed slot of a DynamicObjectType with a default value. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private LocaleString displayName;
    private Class<?> propertyType = Object.class;
    private Object defaultValue;
    private DynamicObjectType parent;
    private int ordinal = -1;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType, Object defaultValue) {
        this.name = name;
        this.propertyType = propertyType == null ? Object.class : propertyType;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(this);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(this, value);
    }

    /** Value a new object gets for this property (collections create a fresh one per owner). */
    public Object createDefaultValue(DynamicObject owner) {
        return defaultValue;
    }

    /** Converts a value being set to this property's type where that is plain (numbers, booleans, text). */
    public Object convertValue(Object value) {
        if (value == null || propertyType.isInstance(value)) {
            return value;
        }
        String text = value.toString().trim();
        try {
            if (propertyType == Long.class) {
                return value instanceof Number ? ((Number) value).longValue() : text.isEmpty() ? 0L : Long.parseLong(text);
            } else if (propertyType == Integer.class) {
                return value instanceof Number ? ((Number) value).intValue() : text.isEmpty() ? 0 : Integer.parseInt(text);
            } else if (propertyType == BigDecimal.class) {
                return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
            } else if (propertyType == Boolean.class) {
                if (value instanceof Number) {
                    return ((Number) value).intValue() != 0;
                }
                return "true".equalsIgnoreCase(text) || "1".equals(text) || "是".equals(text);
            } else if (propertyType == String.class && !(value instanceof DynamicObject)) {
                return value.toString();
            }
        } catch (NumberFormatException e) {
            return value;
        }
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
