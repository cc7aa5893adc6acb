/* Stand-in for the host platform's root control of a form: the container of all its controls. */
package kd.bos.form.container;

public class FormRoot extends Container {
    public FormRoot(String key) {
        super(key);
    }
}
