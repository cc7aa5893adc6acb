/* Stand-in for the host platform's varchar field. */
package kd.bos.entity.property;

public class VarcharProp extends FieldProp {
    public VarcharProp() {
        setPropertyType(String.class);
    }

    public VarcharProp(String name) {
        super(name, String.class);
    }
}
