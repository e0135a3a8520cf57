// Stands in for the platform: the root entity of a bill's metadata.
package kd.bos.metadata.entity;

public class BillEntity extends MainEntity {
    private String billTypePara;

    /** The form that holds the bill-type parameters. */
    public String getBillTypePara() {
        return billTypePara;
    }

    public void setBillTypePara(String billTypePara) {
        this.billTypePara = billTypePara;
    }
}
