/* Stand-in for the host platform's tab control: its pages are child containers; remembers the active page and notifies tab select listeners. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public Tab(String key) {
        super(key);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** A user selecting a page: it becomes active and the listeners hear of it. */
    public void selectTab(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent evt = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(evt);
        }
    }
}
