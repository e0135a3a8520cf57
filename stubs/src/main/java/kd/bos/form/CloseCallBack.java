// Stands in for the platform: what to call back when a shown form closes.
package kd.bos.form;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {

    private final IFormPlugin plugin;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    @JSONField(serialize = false)
    public IFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
