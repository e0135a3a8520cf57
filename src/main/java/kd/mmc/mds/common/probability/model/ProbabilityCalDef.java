/*
 * Carries the parameters of a reliability calculation as a serializable bean: fetch configuration
 * ids, the sample relation, the algorithm id, three lists of selection configs, analysis and count
 * dimensions, and id lists for several dimensions. Each setter stores its argument directly, and
 * each getter returns that same object. Serialization works only when the List implementations put
 * in are themselves serializable; SelectDataConfig implements Serializable, so its lists do when
 * they use a serializable list type.
 */
package kd.mmc.mds.common.probability.model;

import java.io.Serializable;
import java.util.List;

//可靠性计算参数
public class ProbabilityCalDef implements Serializable {

    /**
     * Fixed at 1 so serialized instances stay readable only while this value is left unchanged
     * across changes to the fields.
     */
    private static final long serialVersionUID = 1L;

    private Long id;

    /**
     * Boxed like the other ids, so it reads null until set.
     */
    private Long backupProjectId;

    //样本数据获取配置id
    private Long sampleFetchId;
    //关联数据获取配置id
    private Long recordFetchId;
    //样本关联关系
    private String sampleRelRecord;
    //指标算法id
    private Long algorithmDefId;

    //样本选取配置
    private List<SelectDataConfig> sampleSelect;
    //关联数据选取配置
    private List<SelectDataConfig> recordSelect;
    //结果数据选取配置
    private List<SelectDataConfig> resultSelect;

    //是否换料
    private boolean materialChange;
    //分析维度
    private List<String> analysisDim;
    //统计维度
    private List<String> countDim;

    /**
     * Each id list is a separate field with no check against the others, so an empty list and a
     * null list stay different.
     */
    private List<Long> customerIds;
    private List<Long> actypeIds;
    private List<Long> checktypeIds;
    private List<Long> projectstateIds;
    private List<Long> cardtypeIds;
    private List<Long> cardIds;

    /**
     * Typed as strings, while the neighbouring id lists hold Long values.
     */
    private List<String> commongroupIds;

    private List<Long> biztypeIds;

    private List<Long> polarisstatusIds;

    /**
     * The last of the id lists; like the rest it is stored by reference, so sharing one list
     * between two instances ties them together.
     */
    private List<Long> cabinconfigIds;

    public Long getBackupProjectId() {
        return backupProjectId;
    }

    public void setBackupProjectId(Long backupProjectId) {
        this.backupProjectId = backupProjectId;
    }

    public List<Long> getBiztypeIds() {
        return biztypeIds;
    }

    public void setBiztypeIds(List<Long> biztypeIds) {
        this.biztypeIds = biztypeIds;
    }

    public Long getSampleFetchId() {
        return sampleFetchId;
    }

    public void setSampleFetchId(Long sampleFetchId) {
        this.sampleFetchId = sampleFetchId;
    }

    public Long getRecordFetchId() {
        return recordFetchId;
    }

    public void setRecordFetchId(Long recordFetchId) {
        this.recordFetchId = recordFetchId;
    }

    public String getSampleRelRecord() {
        return sampleRelRecord;
    }

    public void setSampleRelRecord(String sampleRelRecord) {
        this.sampleRelRecord = sampleRelRecord;
    }

    public Long getAlgorithmDefId() {
        return algorithmDefId;
    }

    public void setAlgorithmDefId(Long algorithmDefId) {
        this.algorithmDefId = algorithmDefId;
    }

    public List<SelectDataConfig> getSampleSelect() {
        return sampleSelect;
    }

    public void setSampleSelect(List<SelectDataConfig> sampleSelect) {
        this.sampleSelect = sampleSelect;
    }

    public List<SelectDataConfig> getRecordSelect() {
        return recordSelect;
    }

    public void setRecordSelect(List<SelectDataConfig> recordSelect) {
        this.recordSelect = recordSelect;
    }

    public List<SelectDataConfig> getResultSelect() {
        return resultSelect;
    }

    public void setResultSelect(List<SelectDataConfig> resultSelect) {
        this.resultSelect = resultSelect;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<Long> getCustomerIds() {
        return customerIds;
    }

    public void setCustomerIds(List<Long> customerIds) {
        this.customerIds = customerIds;
    }

    public List<Long> getActypeIds() {
        return actypeIds;
    }

    public void setActypeIds(List<Long> actypeIds) {
        this.actypeIds = actypeIds;
    }

    public List<Long> getChecktypeIds() {
        return checktypeIds;
    }

    public void setChecktypeIds(List<Long> checktypeIds) {
        this.checktypeIds = checktypeIds;
    }

    public List<Long> getProjectstateIds() {
        return projectstateIds;
    }

    public void setProjectstateIds(List<Long> projectstateIds) {
        this.projectstateIds = projectstateIds;
    }

    public List<Long> getCardtypeIds() {
        return cardtypeIds;
    }

    public void setCardtypeIds(List<Long> cardtypeIds) {
        this.cardtypeIds = cardtypeIds;
    }

    public List<String> getCommongroupIds() {
        return commongroupIds;
    }

    public void setCommongroupIds(List<String> commongroupIds) {
        this.commongroupIds = commongroupIds;
    }

    public List<Long> getCardIds() {
        return cardIds;
    }

    public void setCardIds(List<Long> cardIds) {
        this.cardIds = cardIds;
    }

    public boolean isMaterialChange() {
        return materialChange;
    }

    public void setMaterialChange(boolean materialChange) {
        this.materialChange = materialChange;
    }

    public List<String> getAnalysisDim() {
        return analysisDim;
    }

    public void setAnalysisDim(List<String> analysisDim) {
        this.analysisDim = analysisDim;
    }

    public List<String> getCountDim() {
        return countDim;
    }

    public void setCountDim(List<String> countDim) {
        this.countDim = countDim;
    }

    public List<Long> getPolarisstatusIds() {
        return polarisstatusIds;
    }

    public void setPolarisstatusIds(List<Long> polarisstatusIds) {
        this.polarisstatusIds = polarisstatusIds;
    }

    public List<Long> getCabinconfigIds() {
        return cabinconfigIds;
    }

    public void setCabinconfigIds(List<Long> cabinconfigIds) {
        this.cabinconfigIds = cabinconfigIds;
    }

}
