/* Stand-in for the host platform's Email field editor. */
package kd.bos.form.field;

public class EmailEdit extends FieldEdit {
    public EmailEdit(String key) {
        super(key);
    }
}
