/* Stand-in for the host platform's field tip: a message shown at a field. */
package kd.bos.form;

/**
 * Immutable tip; each of its enums has one constant.
 */
public class FieldTip {
    public enum FieldTipsLevel {
        Error
    }

    public enum FieldTipsTypes {
        notNull
    }

    private final FieldTipsLevel level;
    private final FieldTipsTypes type;
    private final String fieldKey;
    private final String tip;

    public FieldTip(FieldTipsLevel level, FieldTipsTypes type, String fieldKey, String tip) {
        this.level = level;
        this.type = type;
        this.fieldKey = fieldKey;
        this.tip = tip;
    }

    public FieldTipsLevel getLevel() {
        return level;
    }

    public FieldTipsTypes getType() {
        return type;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getTip() {
        return tip;
    }
}
