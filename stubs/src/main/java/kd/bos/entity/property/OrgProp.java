// Stands in for the platform: an organization (bos_org) field.
package kd.bos.entity.property;

import kd.bos.entity.property.org.OrgViewSchemeProp;

public class OrgProp extends BasedataProp {
    private String orgFunc;
    private OrgViewSchemeProp orgViewScheme;

    /** The organization function (e.g. "15" for business units) the field is limited to. */
    public String getOrgFunc() {
        return orgFunc;
    }

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }

    public OrgViewSchemeProp getOrgViewScheme() {
        return orgViewScheme;
    }

    public void setOrgViewScheme(OrgViewSchemeProp orgViewScheme) {
        this.orgViewScheme = orgViewScheme;
    }
}
