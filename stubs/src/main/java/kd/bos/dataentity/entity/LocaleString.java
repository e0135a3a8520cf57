// Stands in for the platform: a text with one value per locale.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocaleString implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String DEFAULT_LOCALE = "zh_CN";

    private final Map<String, String> values = new LinkedHashMap<>();

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    /** The value of the default locale, or else the first value held. */
    public String getLocaleValue() {
        if (values.containsKey(DEFAULT_LOCALE)) {
            return values.get(DEFAULT_LOCALE);
        }
        return values.isEmpty() ? null : values.values().iterator().next();
    }

    public void setLocaleValue(String value) {
        values.put(DEFAULT_LOCALE, value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
