// Stands in for the platform: an item (entity or field) of entity metadata.
package kd.bos.metadata.entity;

public class EntityItem<T> {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
