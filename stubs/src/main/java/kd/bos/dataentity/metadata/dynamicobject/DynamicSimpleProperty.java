// Stands in for the platform: a property holding a plain value (text, number, date, pk).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {
    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name) {
        super(name);
    }
}
