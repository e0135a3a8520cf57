// Stands in for the platform: the head entity of base data, naming its number and name fields.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    private String numberProperty;
    private String nameProperty;

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }

    /** The name field, or several separated by commas. */
    public String getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }
}
