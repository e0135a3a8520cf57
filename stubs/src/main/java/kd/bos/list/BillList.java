// Stands in for the platform: the list control of a bill list form.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

import kd.bos.entity.EntityType;
import kd.bos.form.control.Control;

public class BillList extends Control {

    public ListSelectedRowCollection getSelectedRows() {
        throw new UnsupportedOperationException("stand-in: forms");
    }

    public EntityType getEntityType() {
        throw new UnsupportedOperationException("stand-in: forms");
    }
}
