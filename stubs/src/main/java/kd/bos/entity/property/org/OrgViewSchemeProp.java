// Stands in for the platform: the organization view scheme set on an org field.
package kd.bos.entity.property.org;

import java.io.Serializable;

public class OrgViewSchemeProp implements Serializable {
    private static final long serialVersionUID = 1L;

    private String number;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
