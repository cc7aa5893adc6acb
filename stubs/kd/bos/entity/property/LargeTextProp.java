/* Stand-in for the host platform's large text field. */
package kd.bos.entity.property;

public class LargeTextProp extends FieldProp {
    public LargeTextProp() {
        setPropertyType(String.class);
    }

    public LargeTextProp(String name) {
        super(name, String.class);
    }
}
