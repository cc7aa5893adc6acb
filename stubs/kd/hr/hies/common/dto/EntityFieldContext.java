/* Stand-in for the HR library's field-tree build context: model, view, entity, tree entry key and the designer flags. */
package kd.hr.hies.common.dto;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class EntityFieldContext {
    private final IDataModel model;
    private final IFormView view;
    private final String entityNumber;
    private final String entryKey;
    private final boolean isImport;
    private final boolean isOpen;
    private final boolean canEdit;
    private final boolean baseCanEdit;
    private final String uniqueVal;
    private final JSONObject fieldOrder;

    public EntityFieldContext(IDataModel model, IFormView view, String entityNumber, String entryKey, boolean isImport,
                              boolean isOpen, boolean canEdit, boolean baseCanEdit, String uniqueVal, JSONObject fieldOrder) {
        this.model = model;
        this.view = view;
        this.entityNumber = entityNumber;
        this.entryKey = entryKey;
        this.isImport = isImport;
        this.isOpen = isOpen;
        this.canEdit = canEdit;
        this.baseCanEdit = baseCanEdit;
        this.uniqueVal = uniqueVal;
        this.fieldOrder = fieldOrder;
    }

    public IDataModel getModel() {
        return model;
    }

    public IFormView getView() {
        return view;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public boolean isImport() {
        return isImport;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public boolean isCanEdit() {
        return canEdit;
    }

    public boolean isBaseCanEdit() {
        return baseCanEdit;
    }

    public String getUniqueVal() {
        return uniqueVal;
    }

    public JSONObject getFieldOrder() {
        return fieldOrder;
    }
}
