/* Stand-in for the host platform's dynamic property: a named, typed value slot of a DynamicObject with a default value. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

import java.math.BigDecimal;

public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private LocaleString displayName;
    private Class<?> propertyType = Object.class;
    private IDataEntityType parent;
    private int ordinal;
    private String alias;
    private boolean dbIgnore;
    private boolean mustInput;
    private Object defaultValue;

    public DynamicProperty() {
    }

    public DynamicProperty(String name) {
        this(name, Object.class, null);
    }

    public DynamicProperty(String name, Class<?> propertyType) {
        this(name, propertyType, null);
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
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType == null ? Object.class : propertyType;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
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
    public String getAlias() {
        return alias == null ? name : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** Value a new object holds for this property: the declared default, else 0 / false / null by type. */
    public Object getDefaultValue(DynamicObject owner) {
        if (defaultValue != null) {
            return defaultValue;
        }
        Class<?> t = propertyType;
        if (t == Long.class || t == long.class) {
            return 0L;
        } else if (t == Integer.class || t == int.class) {
            return 0;
        } else if (t == BigDecimal.class) {
            return BigDecimal.ZERO;
        } else if (t == Boolean.class || t == boolean.class) {
            return Boolean.FALSE;
        } else if (t == Double.class || t == double.class) {
            return 0.0;
        }
        return null;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(this);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(this, value);
    }

    @Override
    public String toString() {
        return name;
    }
}
