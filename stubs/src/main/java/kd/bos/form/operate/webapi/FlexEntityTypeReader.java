// Stands in for the platform: reads the flex entity type of a flex field.
package kd.bos.form.operate.webapi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;

public class FlexEntityTypeReader {

    private final String entityId;

    public FlexEntityTypeReader(String entityId) {
        this.entityId = entityId;
    }

    public FlexEntityType read(FlexProp flexProp, BasedataProp basedataProp, DynamicObject basedataObj) {
        throw new UnsupportedOperationException("stand-in: forms");
    }
}
