/*
 * Holds the settings for one general-backup calculation as plain fields.
 * TargetMaterialDetailHandler reads isSpecial to choose between joining general-plan time windows
 * and filling default time fields. The use-count setters turn null into 0, while every other
 * setter stores its argument as given.
 */
package kd.mmc.mds.common.probability.model;

import java.util.List;

import kd.bos.orm.query.QFilter;

//通用件可靠性备份
public class GeneralBackupDef {
    /**
     * Boxed, so null until set, unlike the primitive flags that default to false.
     */
    private Long id;
    //是否特殊通用件
    private boolean special;
    //通用件计划
    private Long generalplanId;
    //是否反复送修
    private boolean repeat;
    //历史使用计算分组
    private Long hisusesetId;
    //勾选了反复送修的使用件时间范围，使用次数最小值
    private Integer useCountMin;
    //勾选了反复送修的使用件时间范围，使用次数最大值
    private Integer useCountMax;
    //是否需要特殊通用件需求
    private boolean specialReq;
    //过滤条件
    private QFilter filter;
    /**
     * No rule in this class ties these counts to the filter or to the id lists; each is stored as
     * given and stays null until set.
     */
    private Integer checkTypeCount;
    private Integer customerCount;
    private Integer acTypeCount;
    //是否全部物料分组
    private boolean isMaterialGroupAll;
    /**
     * The list passed in is stored as is, so later changes by the caller show through here.
     */
    private List<Long> materialGroupIdList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean isSpecial() {
        return special;
    }

    public void setSpecial(boolean special) {
        this.special = special;
    }

    public Long getGeneralplanId() {
        return generalplanId;
    }

    public void setGeneralplanId(Long generalplanId) {
        this.generalplanId = generalplanId;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public Long getHisusesetId() {
        return hisusesetId;
    }

    public void setHisusesetId(Long hisusesetId) {
        this.hisusesetId = hisusesetId;
    }

    public Integer getUseCountMin() {
        return useCountMin;
    }

    public void setUseCountMin(Integer useCountMin) {
        // A null argument is stored as 0, so the getter returns null only if the setter was never
        // called.
        if (useCountMin == null){
            this.useCountMin = 0;
        }else{
            this.useCountMin = useCountMin;
        }
    }

    public Integer getUseCountMax() {
        return useCountMax;
    }

    public void setUseCountMax(Integer useCountMax) {
        // Same null-to-0 rule as the minimum, so a cleared maximum reads as 0, not as no limit
        // set.
        if (useCountMax == null){
            this.useCountMax = 0;
        }else{
            this.useCountMax = useCountMax;
        }
    }

    public boolean isSpecialReq() {
        return specialReq;
    }

    public void setSpecialReq(boolean specialReq) {
        this.specialReq = specialReq;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public Integer getCheckTypeCount() {
        return checkTypeCount;
    }

    public void setCheckTypeCount(Integer checkTypeCount) {
        this.checkTypeCount = checkTypeCount;
    }

    public Integer getCustomerCount() {
        return customerCount;
    }

    public void setCustomerCount(Integer customerCount) {
        this.customerCount = customerCount;
    }

    public Integer getAcTypeCount() {
        return acTypeCount;
    }

    public void setAcTypeCount(Integer acTypeCount) {
        this.acTypeCount = acTypeCount;
    }

    public boolean isMaterialGroupAll() {
        return isMaterialGroupAll;
    }

    /**
     * The parameter drops the is prefix, so the assignment targets the field directly by name.
     */
    public void setMaterialGroupAll(boolean materialGroupAll) {
        isMaterialGroupAll = materialGroupAll;
    }

    public List<Long> getMaterialGroupIdList() {
        return materialGroupIdList;
    }

    public void setMaterialGroupIdList(List<Long> materialGroupIdList) {
        this.materialGroupIdList = materialGroupIdList;
    }
}
