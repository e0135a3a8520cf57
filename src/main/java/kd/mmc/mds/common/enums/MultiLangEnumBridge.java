package kd.mmc.mds.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Holds an enum's default text with its resource key and project, and loads it in the current language.
 */
public class MultiLangEnumBridge {
    private final String text;
    private final String key;
    private final String project;

    public MultiLangEnumBridge(String text, String key, String project) {
        this.text = text;
        this.key = key;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, key, project);
    }
}
