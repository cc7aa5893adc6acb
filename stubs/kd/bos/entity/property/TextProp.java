/* Stand-in for the host platform's text field. */
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp() {
        setPropertyType(String.class);
    }

    public TextProp(String name) {
        super(name, String.class);
    }
}
