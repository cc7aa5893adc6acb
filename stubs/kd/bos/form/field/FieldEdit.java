/* Stand-in for the host platform's field editor control: the control bound to a field of the data model. */
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private IDataEntityProperty property;

    public FieldEdit(String key) {
        super(key);
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public void setProperty(IDataEntityProperty property) {
        this.property = property;
    }
}
