/*
 * Carries one pending order line for one material, filled from an mds_siterecord row and turned
 * into a DPSSiteSaleOrderBO for the calculation. The getters for qty and accoutqty turn null into
 * zero, while unyetqty passes through unchanged and may be null.
 */
package kd.mmc.mds.common.dspsite;

import java.math.BigDecimal;

/**
 * @Description 站点分析销售订单行类
 */
public class DPSSiteCalcTaskSaleOrderItemV2 {

    private String billno; 	    /*销售订单编号*/
    private Long material;      /*对应物料*/
    private Long billid;	    /*销售订单的头id*/
    private Long baseunitid;    /*物料单位*/
    private Long saleorg;      /*销售组织*/
    private Long ordertime;	    /*接单时间*/
    private Integer billrowno;  /*行号*/
    private Long billentryid;   /*订单行id*/
    /**
     * The handler never sets billtype, so lines built from mds_siterecord carry null here and in
     * the mapped BO.
     */
    private Long billtype;     /*订单类型*/
    /**
     * The handler fills this from the row's sourceqty column.
     */
    private BigDecimal qty;
    /**
     * The handler fills this from the row's stockoutqty column.
     */
    private BigDecimal accoutqty;
    private BigDecimal unyetqty;/*未发数量*/

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public Long getMaterial() {
        return material;
    }

    public void setMaterial(Long material) {
        this.material = material;
    }

    public Long getBillid() {
        return billid;
    }

    public void setBillid(Long billid) {
        this.billid = billid;
    }

    public Long getBaseunitid() {
        return baseunitid;
    }

    public void setBaseunitid(Long baseunitid) {
        this.baseunitid = baseunitid;
    }

    public Long getSaleorg() {
        return saleorg;
    }

    public void setSaleorg(Long saleorg) {
        this.saleorg = saleorg;
    }

    public Long getOrdertime() {
        return ordertime;
    }

    public void setOrdertime(Long ordertime) {
        this.ordertime = ordertime;
    }

    public Integer getBillrowno() {
        return billrowno;
    }

    public void setBillrowno(Integer billrowno) {
        this.billrowno = billrowno;
    }

    public Long getBillentryid() {
        return billentryid;
    }

    public void setBillentryid(Long billentryid) {
        this.billentryid = billentryid;
    }

    public Long getBilltype() {
        return billtype;
    }

    public void setBilltype(Long billtype) {
        this.billtype = billtype;
    }

    /**
     * A missing quantity reads as zero, so arithmetic on the result does not have to check for
     * null.
     */
    public BigDecimal getQty() {
        return qty == null ? BigDecimal.ZERO : qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getAccoutqty() {
        return accoutqty == null ? BigDecimal.ZERO : accoutqty;
    }

    public void setAccoutqty(BigDecimal accoutqty) {
        this.accoutqty = accoutqty;
    }

    /**
     * Unlike the other two quantities, this getter has no zero default.
     */
    public BigDecimal getUnyetqty() {
        return unyetqty;
    }

    public void setUnyetqty(BigDecimal unyetqty) {
        this.unyetqty = unyetqty;
    }

    /**
     * Copies the line into a new BO through the getters, so qty and accoutqty arrive as zero when
     * unset. The order line's row number becomes the BO's seq. The unissued quantity goes into
     * both unyetqty and unyetqtyBak, so the BO starts with two equal values: for example, an
     * unissued 30 sets both to 30, and a null unissued quantity sets both to null.
     */
    public DPSSiteSaleOrderBO mapperToSaleOrderBO(){
        DPSSiteSaleOrderBO orderBO = new DPSSiteSaleOrderBO();
        orderBO.setAccoutstockqty(this.getAccoutqty());
        orderBO.setQty(this.getQty());
        orderBO.setSaleorderid(this.getBillid());
        orderBO.setMaterialid(this.getMaterial());
        orderBO.setSaleordernumber(this.getBillno());
        orderBO.setSeq(this.getBillrowno());
        orderBO.setBaseunitid(this.getBaseunitid());
        orderBO.setBilltype(this.getBilltype());
        orderBO.setOrdertime(this.getOrdertime());
        orderBO.setSaleorg(this.getSaleorg());
        orderBO.setUnyetqty(this.getUnyetqty());
        orderBO.setUnyetqtyBak(this.getUnyetqty());
        return orderBO;
    }
}
