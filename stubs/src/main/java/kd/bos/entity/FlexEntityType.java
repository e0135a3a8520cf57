// Stands in for the platform: the type of a flex (auxiliary property) value.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.flex.FlexProperty;

public class FlexEntityType extends BasedataEntityType {
    private final List<FlexProperty> flexProperties = new ArrayList<>();

    public FlexEntityType() {
    }

    public FlexEntityType(String name) {
        super(name);
    }

    public List<FlexProperty> getFlexProperties() {
        return flexProperties;
    }
}
