/* Stand-in for the host platform's complex dynamic property: its value is one DynamicObject of the complex type. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;

public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {
    private DynamicObjectType complexType;

    public DynamicComplexProperty() {
        setPropertyType(DynamicObject.class);
    }

    public DynamicComplexProperty(String name, DynamicObjectType complexType) {
        super(name, DynamicObject.class, null);
        this.complexType = complexType;
    }

    @Override
    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }
}
