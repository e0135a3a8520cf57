// Stands in for the platform: a function offered in formula editors.
package kd.bos.entity.function;

import kd.bos.dataentity.entity.LocaleString;

public class FunctionType {
    private String id;
    private String groupId;
    private LocaleString name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
