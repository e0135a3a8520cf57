/*
 * Carries one SOP or DPS supply-demand point: a material, a production organisation, a date node
 * and the summed forecast quantity. DpsArrangeBO keeps lists of these under Long keys in its
 * sopEntity and dpsEntity maps.
 */
package kd.mmc.mds.common.dpsarrange.pojo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * SOP/DPS 供需数据结构
 */
public class PlanDataEntity implements Serializable {
    /**
     * A fixed version id lets stored or transferred instances be read back after compatible field
     * changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 物料id
     */
    private Long materialid;
    /**
     * 日期
     */
    private Date datenode;
    /**
     * 生产组织
     */
    private Long prodorg;
    /**
     * 运算求和后的预测数量
     */
    private BigDecimal fcqty;

    public Long getMaterialid() {
        return materialid;
    }

    public void setMaterialid(Long materialid) {
        this.materialid = materialid;
    }

    public Date getDatenode() {
        return datenode;
    }

    public void setDatenode(Date datenode) {
        this.datenode = datenode;
    }

    public Long getProdorg() {
        return prodorg;
    }

    public void setProdorg(Long prodorg) {
        this.prodorg = prodorg;
    }

    public BigDecimal getFcqty() {
        return fcqty;
    }

    public void setFcqty(BigDecimal fcqty) {
        this.fcqty = fcqty;
    }
	
}
