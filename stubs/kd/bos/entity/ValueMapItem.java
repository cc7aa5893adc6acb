/* Stand-in for the host platform's combo item: value, display name and visibility. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {
    private String value;
    private LocaleString name;
    private boolean itemVisible = true;

    public ValueMapItem() {
    }

    /**
     * This stub ignores imageKey and keeps only the value and name, whereas the platform's item
     * stores it as the item's image key.
     */
    public ValueMapItem(String imageKey, String value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public boolean isItemVisible() {
        return itemVisible;
    }

    public void setItemVisible(boolean itemVisible) {
        this.itemVisible = itemVisible;
    }
}
