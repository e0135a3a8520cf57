// Stands in for the platform: one dimension of a flex (auxiliary property) field.
package kd.bos.entity.flex;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class FlexProperty implements Serializable {
    private static final long serialVersionUID = 1L;

    private LocaleString name;

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
