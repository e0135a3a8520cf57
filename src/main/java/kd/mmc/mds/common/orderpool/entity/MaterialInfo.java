/*
 * Groups a demand under eight values: material, configured code, auxiliary property, customer,
 * delivery date, track number, sales bill id and association number. equals and hashCode both use
 * exactly these eight fields, so instances work as HashMap or HashSet keys. Only four of the
 * fields have getters. The fields are package-private and non-final, so code in this package could
 * change one after the object is stored in a hash collection, and the entry would then sit in the
 * wrong bucket.
 */
package kd.mmc.mds.common.orderpool.entity;

import java.util.Date;
import java.util.Objects;

public class MaterialInfo {
    Long materialId;
    Long configuredcode;
    Long auxpty;
    Long customer;
    Date deliverydate;
    Long tracknumber;
    Long salbillid;
    String associationnumber;

    public MaterialInfo(Long materialId, Long configuredcode, Long auxpty, Long customer, Date deliverydate, Long tracknumber, Long salbillid, String associationnumber) {
        this.materialId = materialId;
        this.configuredcode = configuredcode;
        this.auxpty = auxpty;
        this.customer = customer;
        this.deliverydate = deliverydate;
        this.tracknumber = tracknumber;
        this.salbillid = salbillid;
        this.associationnumber = associationnumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass instead of instanceof makes an instance of any subclass unequal to a
        // MaterialInfo holding the same values.
        if (o == null || getClass() != o.getClass()) return false;
        MaterialInfo materialInfo = (MaterialInfo) o;
        // Objects.equals treats two nulls as equal, so two keys that both have a null configured
        // code and null auxpty match when all other fields agree.
        return Objects.equals(materialId, materialInfo.materialId) &&
                Objects.equals(configuredcode, materialInfo.configuredcode) &&
                Objects.equals(tracknumber, materialInfo.tracknumber) &&
                Objects.equals(customer, materialInfo.customer) &&
                Objects.equals(deliverydate, materialInfo.deliverydate) &&
                Objects.equals(salbillid, materialInfo.salbillid) &&
                Objects.equals(auxpty, materialInfo.auxpty) &&
                Objects.equals(associationnumber, materialInfo.associationnumber);
    }

    public Long getMaterialId() {
        return materialId;
    }

    public Long getConfiguredcode() {
        return configuredcode;
    }

    public Long getAuxpty() {
        return auxpty;
    }

    public Long getTracknumber() {
        return tracknumber;
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts null fields, and Date hashes by its millisecond value, so two
        // distinct Date objects for the same instant give equal hashes, as equals requires.
        return Objects.hash(materialId, configuredcode, auxpty, customer, deliverydate, tracknumber, salbillid, associationnumber);
    }
}
