/*
 * Describes how one slice of data is selected: a filter text, a row count, grouping columns, sort
 * specs and a select-all flag. getOrder never returns null: when no order is set it returns a new
 * empty list that is not stored in the object.
 */
package kd.mmc.mds.common.probability.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

//数据选取配置
public class SelectDataConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    //过滤内容
    private String filterContent;
    //选取的条数
    private int selectCount;
    //分组
    private String[] group;
    //排序
    private List<String[]> order;
    //选取全部数据
    private boolean selectAll;

    public String getFilterContent() {
        return filterContent;
    }

    public void setFilterContent(String filterContent) {
        this.filterContent = filterContent;
    }

    public int getSelectCount() {
        return selectCount;
    }

    public void setSelectCount(int selectCount) {
        this.selectCount = selectCount;
    }

    public String[] getGroup() {
        return group;
    }

    public void setGroup(String[] group) {
        this.group = group;
    }

    public List<String[]> getOrder() {
        if (order == null){
            // The new list is not stored, so entries added to it are lost; call setOrder to keep
            // an order.
            return new ArrayList<>(16);
        }
        return order;
    }

    public void setOrder(List<String[]> order) {
        this.order = order;
    }

    public boolean isSelectAll() {
        return selectAll;
    }

    public void setSelectAll(boolean selectAll) {
        this.selectAll = selectAll;
    }
}
