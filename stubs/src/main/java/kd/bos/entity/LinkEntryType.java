// Stands in for the platform: the row type of a link entry (source-bill links).
package kd.bos.entity;

public class LinkEntryType extends EntryType {
    public LinkEntryType() {
    }

    public LinkEntryType(String name) {
        super(name);
    }
}
