/* Stand-in for the host platform's primary key field (id). */
package kd.bos.entity.property;

public class PKFieldProp extends FieldProp {
    public PKFieldProp() {
        setPropertyType(Long.class);
    }

    public PKFieldProp(String name) {
        super(name, Long.class);
    }
}
