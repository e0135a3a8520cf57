/*
 * Holds one algorithm node: an id fixed through the only constructor, plus target and source
 * definitions that stay null until their setters are called.
 */
package kd.mmc.mds.common.algorithm.model;

/**
 * 算法定义模型：描述一个算法节点的定义，包含目标定义与源头定义
 * 
 */
public class AlgorithmDef {
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public BillDestDef getDestDef() {
        return destDef;
    }

    public void setDestDef(BillDestDef destDef) {
        this.destDef = destDef;
    }

    public BillSrcDef getSrcDef() {
        return srcDef;
    }

    public void setSrcDef(BillSrcDef srcDef) {
        this.srcDef = srcDef;
    }

    public AlgorithmDef(Long id) {
        this.id = id;
    }

    /**
     * Set by the constructor, though setId can replace it later.
     */
    private Long id;

    // 算法节点 构造，目标字段，源头字段。
    private BillDestDef destDef;

    private BillSrcDef srcDef;
}
