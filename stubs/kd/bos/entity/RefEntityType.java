/* Stand-in for the host platform's referable entity type: an entity type with number and name properties. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class RefEntityType extends DynamicObjectType {
    private String numberProperty = "number";
    private String nameProperty = "name";

    public RefEntityType() {
    }

    public RefEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }
}
