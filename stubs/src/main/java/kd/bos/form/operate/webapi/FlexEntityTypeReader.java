// Stands in for the platform: reads the flex entity type of a flex field.
package kd.bos.form.operate.webapi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.TextProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The dimensions of a flex value are the aux properties of the base data it belongs to: the rows
 * of its entry "auxptyentry", each an "auxpty" (bd_auxproperty: number = the dimension's key in
 * the flex value, name = its caption, valuesource = the base data of its values, or none for text).
 * Each dimension is a property named FLEXFIELD__KEY.
 */
public class FlexEntityTypeReader {

    private final String entityId;

    /** A reader for the flex fields of the entity. */
    public FlexEntityTypeReader(String entityId) {
        this.entityId = entityId;
    }

    public FlexEntityType read(FlexProp flexProp, BasedataProp basedataProp, DynamicObject basedataObj) {
        FlexEntityType type = new FlexEntityType(flexProp.getBaseEntityId());
        DynamicObject owner = BusinessDataServiceHelper.loadSingle(basedataObj.getPkValue(), basedataProp.getBaseEntityId());
        if (owner == null || owner.getDataEntityType().getProperty("auxptyentry") == null) {
            return type;
        }
        for (DynamicObject row : owner.getDynamicObjectCollection("auxptyentry")) {
            DynamicObject aux = row.getDynamicObject("auxpty");
            if (aux == null) {
                continue;
            }
            String source = aux.getString("valuesource");
            DynamicProperty p;
            if (source == null || source.trim().isEmpty()) {
                p = new TextProp();
            } else {
                BasedataProp ref = new BasedataProp();
                ref.setBaseEntityId(source.trim());
                p = ref;
            }
            LocaleString caption = new LocaleString(aux.getString("name"));
            p.setName(flexProp.getName() + "__" + aux.getString("number"));
            p.setDisplayName(caption);
            type.addProperty(p);
            FlexProperty dimension = new FlexProperty();
            dimension.setName(caption);
            type.getFlexProperties().add(dimension);
        }
        return type;
    }
}
