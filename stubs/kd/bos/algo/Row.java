/* Stand-in for the host platform's data-set row: named column values with typed getters. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.orm.query.FilterCompare;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = new LinkedHashMap<>(values);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public Object get(int index) {
        return values.values().toArray()[index];
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Long getLong(String name) {
        BigDecimal value = getBigDecimal(name);
        return value == null ? null : value.longValue();
    }

    public Integer getInteger(String name) {
        BigDecimal value = getBigDecimal(name);
        return value == null ? null : value.intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        return FilterCompare.toNumber(get(name));
    }

    public Boolean getBoolean(String name) {
        Object value = get(name);
        return value == null ? null : FilterCompare.toBool(value);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public boolean containsField(String name) {
        return values.containsKey(name);
    }

    public Map<String, Object> toMap() {
        return new LinkedHashMap<>(values);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
