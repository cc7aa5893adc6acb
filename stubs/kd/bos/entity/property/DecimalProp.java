/* Stand-in for the host platform's decimal field with a scale. */
package kd.bos.entity.property;

import java.math.BigDecimal;

/**
 * Scale defaults to 10 unless set.
 */
public class DecimalProp extends FieldProp {
    private int scale = 10;

    public DecimalProp() {
        setPropertyType(BigDecimal.class);
    }

    public DecimalProp(String name) {
        super(name, BigDecimal.class);
    }

    protected DecimalProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
