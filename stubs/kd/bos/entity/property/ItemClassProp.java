/* Stand-in for the host platform's item class field: base data whose entity is chosen by a type field. */
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
    private String typePropName;

    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }
}
