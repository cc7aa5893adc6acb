/* Stand-in for the host platform's boolean field. */
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        setPropertyType(Boolean.class);
    }

    public BooleanProp(String name) {
        super(name, Boolean.class);
    }
}
