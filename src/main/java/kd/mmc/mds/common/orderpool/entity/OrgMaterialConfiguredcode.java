/*
 * Hashable triple of organisation, material and configured code ids, each of which may be null.
 * equals and hashCode both cover exactly these three fields, so it can serve as a map or set key.
 */
package kd.mmc.mds.common.orderpool.entity;

import java.util.Objects;

public class OrgMaterialConfiguredcode {
    Long orgId;
    Long materialId;
    Long configuredcode;


    public OrgMaterialConfiguredcode(Long orgId, Long materialId, Long configuredcode) {
        this.orgId = orgId;
        this.materialId = materialId;
        this.configuredcode = configuredcode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class check means that subclass instances never compare equal to this type.
        if (o == null || getClass() != o.getClass()) return false;
        OrgMaterialConfiguredcode materialInfo = (OrgMaterialConfiguredcode) o;
        // Two null configured codes compare equal, so every org and material pair without a
        // configured code maps to one key.
        return Objects.equals(orgId, materialInfo.orgId) &&
                Objects.equals(materialId, materialInfo.materialId) &&
                Objects.equals(configuredcode, materialInfo.configuredcode);
    }

    public Long getMaterialId() {
        return materialId;
    }

    public Long getConfiguredcode() {
        return configuredcode;
    }

    public Long getOrgId() {
        return orgId;
    }


    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares; the fields are non-final, so they
        // must not change while the object is in a hash collection.
        return Objects.hash(orgId, materialId, configuredcode);
    }
}
