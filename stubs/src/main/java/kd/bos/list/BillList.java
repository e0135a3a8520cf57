// Stands in for the platform: the list control of a bill list form.
package kd.bos.list;

import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private String entityNumber;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    /** The rows the user has selected, in selection order. */
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selectedRows);
        return copy;
    }

    public EntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }

    /** Shows the entity's list with the rows of these pks selected. */
    public void setList(String entityNumber, List<?> selectedPks) {
        this.entityNumber = entityNumber;
        selectedRows.clear();
        for (Object pk : selectedPks) {
            selectedRows.add(new ListSelectedRow(pk));
        }
    }
}
