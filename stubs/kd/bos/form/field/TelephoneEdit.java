/* Stand-in for the host platform's Telephone field editor. */
package kd.bos.form.field;

public class TelephoneEdit extends FieldEdit {
    public TelephoneEdit(String key) {
        super(key);
    }
}
