/* Stand-in for the host platform's key/value pair of a list cell. */
package kd.bos.entity.datamodel;

public class KeyValue {
    private final String key;
    private final Object value;

    public KeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
