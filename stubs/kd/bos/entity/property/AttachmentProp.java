/* Stand-in for the host platform's attachment field. */
package kd.bos.entity.property;

public class AttachmentProp extends FieldProp {
    public AttachmentProp() {
        setPropertyType(Object.class);
    }

    public AttachmentProp(String name) {
        super(name, Object.class);
    }
}
