/* Stand-in for the host platform's form data model: one DynamicObject of the form's entity; setting a value raises property-changed on the view's plug-ins unless initialising. */
package kd.bos.mvc.form;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormModel implements IDataModel {
    private static final Object IGNORED = new Object();

    private final MainEntityType type;
    private final FormView view;
    private DynamicObject dataEntity;
    private int initLevel;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public FormModel(MainEntityType type, FormView view) {
        this.type = type;
        this.view = view;
        this.dataEntity = newDataEntity();
    }

    /** A new object of the entity; its multi-language texts hold an empty value. */
    public DynamicObject newDataEntity() {
        DynamicObject obj = (DynamicObject) type.createInstance();
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof MuliLangTextProp) {
                obj.set(prop.getName(), new OrmLocaleValue());
            }
        }
        return obj;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty prop = type.getProperty(key);
        if (prop != null) {
            return prop;
        }
        EntryProp entry = entryOf(key);
        return entry == null ? null : entry.getDynamicCollectionItemPropertyType().getProperty(key);
    }

    /** The entry whose rows hold the field, or null for a header field. */
    private EntryProp entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp && ((EntryProp) prop).getDynamicCollectionItemPropertyType().getProperty(key) != null) {
                return (EntryProp) prop;
            }
        }
        return null;
    }

    @Override
    public Object getValue(String key) {
        EntryProp entry = entryOf(key);
        return entry == null ? dataEntity.get(key) : getValue(key, getEntryCurrentRowIndex(entry.getName()));
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        DynamicObject target = target(key, rowIndex);
        return target == null ? null : target.get(key);
    }

    /** The object holding the field: the data entity for header fields, else the entry row (null when out of range). */
    private DynamicObject target(String key, int rowIndex) {
        EntryProp entry = entryOf(key);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entry.getName());
        return rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex);
    }

    @Override
    public void setValue(String key, Object value) {
        EntryProp entry = entryOf(key);
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry.getName()));
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        IDataEntityProperty prop = getProperty(key);
        if (prop == null) {
            throw new IllegalArgumentException("No field " + key + " in " + type.getName());
        }
        DynamicObject target = target(key, rowIndex);
        if (target == null) {
            return;
        }
        Object oldValue = target.get(key);
        Object newValue = convert(prop, value);
        if (newValue == IGNORED) {
            return;
        }
        if (prop instanceof DynamicLocaleProperty && value instanceof String) {
            OrmLocaleValue text = new OrmLocaleValue();
            if (oldValue instanceof LocaleString) {
                text.putAll((LocaleString) oldValue);
            }
            text.setLocaleValue((String) value);
            newValue = text;
        }
        if (sameValue(oldValue, newValue)) {
            return;
        }
        target.set(key, newValue);
        if (initLevel == 0) {
            Object stored = target.get(key);
            view.firePropertyChanged(new PropertyChangedArgs(prop, new ChangeData[]{new ChangeData(target, rowIndex, oldValue, stored)}));
        }
    }

    /** Base data given by primary key is loaded (null when not found); a combo takes only a single value; a text sets the current-language text of a multi-language field. */
    private static Object convert(IDataEntityProperty prop, Object value) {
        if (prop instanceof BasedataProp && !(value instanceof DynamicObject)) {
            if (value == null || "".equals(value) || value instanceof Number && ((Number) value).longValue() == 0L) {
                return null;
            }
            try {
                return BusinessDataServiceHelper.loadSingle(value, ((BasedataProp) prop).getBaseEntityId());
            } catch (RuntimeException e) {
                return null;
            }
        }
        if (prop instanceof ComboProp && value instanceof Collection) {
            return IGNORED;
        }
        return value;
    }

    private static boolean sameValue(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        // Unlike the host model, which raises afterAddRow on the plug-ins for a new row, this stub
        // adds the row without any event and only makes it the entry's current row.
        rows.addNew();
        int row = rows.size() - 1;
        currentRows.put(entryKey, row);
        return row;
    }

    /** Raises beforeDeleteRow on the plug-ins, then removes the row unless cancelled. */
    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            return;
        }
        BeforeDeleteRowEventArgs args = new BeforeDeleteRowEventArgs((EntryProp) type.getProperty(entryKey), new int[]{rowIndex});
        view.fireBeforeDeleteRow(args);
        if (!args.isCancel()) {
            // The host model raises afterDeleteRow once a row is removed; this stub removes the
            // row without that event.
            rows.remove(rowIndex);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        if (initLevel > 0) {
            initLevel--;
        }
    }
}
