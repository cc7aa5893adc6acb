/* Stand-in for the host platform's referenced entity type: a main entity that knows its number and name properties. */
package kd.bos.entity;

public class RefEntityType extends MainEntityType {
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
