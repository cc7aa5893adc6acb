/* Stand-in for the host platform's entry grid control: keeps the column properties set on it. */
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.container.Container;

public class EntryGrid extends Container {
    private final Map<String, Object> columnProperties = new HashMap<>();

    public EntryGrid(String key) {
        super(key);
    }

    public void setColumnProperty(String columnKey, String property, Object value) {
        columnProperties.put(columnKey + "." + property, value);
    }

    public Object getColumnProperty(String columnKey, String property) {
        return columnProperties.get(columnKey + "." + property);
    }
}
