/* Stand-in for the host platform's integer field: a decimal field of scale 0 holding Integer values. */
package kd.bos.entity.property;

public class IntegerProp extends DecimalProp {
    public IntegerProp() {
        setPropertyType(Integer.class);
        setScale(0);
    }

    public IntegerProp(String name) {
        super(name, Integer.class);
        setScale(0);
    }
}
