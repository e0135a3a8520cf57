// Stands in for the platform: what a designer field tree is built from.
package kd.bos.designer.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class BillTreeBuildParameter {

    private MainEntityType mainType;
    private List<String> selectedEntity = new ArrayList<>();
    private boolean includePKField;
    private boolean onlyPhysicsField;
    private boolean dynamicText;
    private IDataEntityProperty matchedProperty;
    private Class<?> matchedClassType;

    public MainEntityType getMainType() {
        return mainType;
    }

    public void setMainType(MainEntityType mainType) {
        this.mainType = mainType;
    }

    public List<String> getSelectedEntity() {
        return selectedEntity;
    }

    public void setSelectedEntity(List<String> selectedEntity) {
        this.selectedEntity = selectedEntity == null ? new ArrayList<>() : selectedEntity;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    public boolean isOnlyPhysicsField() {
        return onlyPhysicsField;
    }

    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
        this.onlyPhysicsField = onlyPhysicsField;
    }

    public boolean isDynamicText() {
        return dynamicText;
    }

    public void setDynamicText(boolean dynamicText) {
        this.dynamicText = dynamicText;
    }

    public IDataEntityProperty getMatchedProperty() {
        return matchedProperty;
    }

    public void setMatchedProperty(IDataEntityProperty matchedProperty) {
        this.matchedProperty = matchedProperty;
    }

    public Class<?> getMatchedClassType() {
        return matchedClassType;
    }

    public void setMatchedClassType(Class<?> matchedClassType) {
        this.matchedClassType = matchedClassType;
    }
}
