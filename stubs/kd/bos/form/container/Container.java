/* Stand-in for the host platform's container control: holds child controls. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    public Container() {
    }

    public Container(String key) {
        super(key);
    }

    public List<Control> getItems() {
        return items;
    }

    public void addControls(List<Control> controls) {
        for (Control c : controls) {
            c.setView(view);
            items.add(c);
        }
    }

    public void deleteControls(String... keys) {
        List<String> list = Arrays.asList(keys);
        items.removeIf(c -> list.contains(c.getKey()));
    }

    /** The control of that key among the children, searched depth first, or null. */
    public Control findControl(String key) {
        for (Control c : items) {
            if (key.equalsIgnoreCase(c.getKey())) {
                return c;
            }
            if (c instanceof Container) {
                Control found = ((Container) c).findControl(key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public void setView(kd.bos.form.IFormView view) {
        super.setView(view);
        for (Control c : items) {
            c.setView(view);
        }
    }
}
