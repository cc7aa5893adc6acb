/* Stand-in for the host platform's toolbar control: an item click goes to the item click listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public Toolbar(String key) {
        super(key);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public void itemClick(String itemKey, String operationKey) {
        ItemClickEvent evt = new ItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.itemClick(evt);
        }
    }
}
