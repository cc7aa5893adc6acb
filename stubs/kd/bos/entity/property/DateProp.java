/* Stand-in for the host platform's date field. */
package kd.bos.entity.property;

import java.util.Date;

public class DateProp extends FieldProp {
    public DateProp() {
        setPropertyType(Date.class);
    }

    public DateProp(String name) {
        super(name, Date.class);
    }
}
