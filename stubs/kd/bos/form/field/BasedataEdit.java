/* Stand-in for the host platform's base data (F7) field editor: opening the selection list first asks the before-F7 listeners, then shows it. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public BasedataEdit(String key) {
        super(key);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** A user opening the selection list of row 0 (or the header field); returns the list parameter, or null when cancelled. */
    public ListShowParameter openF7(int row) {
        ListShowParameter param = new ListShowParameter();
        if (getProperty() instanceof BasedataProp) {
            param.setBillFormId(((BasedataProp) getProperty()).getBaseEntityId());
        }
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, getProperty(), param, row);
        for (BeforeF7SelectListener l : new ArrayList<>(listeners)) {
            l.beforeF7Select(evt);
        }
        if (evt.isCancel()) {
            return null;
        }
        if (view != null) {
            view.showForm(param);
        }
        return param;
    }
}
