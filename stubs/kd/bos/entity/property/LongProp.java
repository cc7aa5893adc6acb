/* Stand-in for the host platform's long field. */
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp() {
        setPropertyType(Long.class);
    }

    public LongProp(String name) {
        super(name, Long.class);
    }
}
