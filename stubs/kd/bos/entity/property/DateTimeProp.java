/* Stand-in for the host platform's date-time field. */
package kd.bos.entity.property;

import java.util.Date;

public class DateTimeProp extends FieldProp {
    public DateTimeProp() {
        setPropertyType(Date.class);
    }

    public DateTimeProp(String name) {
        super(name, Date.class);
    }
}
