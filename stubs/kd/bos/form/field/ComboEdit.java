/* Stand-in for the host platform's combo field editor: keeps the items set on it. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public ComboEdit(String key) {
        super(key);
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = new ArrayList<>(comboItems);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
