/* Stand-in for the host platform's integer field. */
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp() {
        setPropertyType(Integer.class);
    }

    public IntegerProp(String name) {
        super(name, Integer.class);
    }
}
