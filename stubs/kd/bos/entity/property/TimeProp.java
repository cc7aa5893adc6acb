/* Stand-in for the host platform's time field. */
package kd.bos.entity.property;

public class TimeProp extends FieldProp {
    public TimeProp() {
        setPropertyType(Object.class);
    }

    public TimeProp(String name) {
        super(name, Object.class);
    }
}
