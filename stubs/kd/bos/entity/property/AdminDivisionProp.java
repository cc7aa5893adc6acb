/* Stand-in for the host platform's administrative division field (division id). */
package kd.bos.entity.property;

public class AdminDivisionProp extends FieldProp {
    public AdminDivisionProp() {
        setPropertyType(Long.class);
    }

    public AdminDivisionProp(String name) {
        super(name, Long.class);
    }
}
