// Stands in for the platform: one item of a combo field.
package kd.bos.form.field;

import java.lang.reflect.Type;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import kd.bos.dataentity.entity.LocaleString;

/** In JSON the caption is a text or a map of texts by locale ({"zh_CN": "..."}). */
public class ComboItem {

    private LocaleString caption;
    private String value;

    public LocaleString getCaption() {
        return caption;
    }

    @JSONField(deserializeUsing = CaptionReader.class)
    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** Reads a caption given as a text or as texts by locale (the zh_CN one, else the first). */
    public static class CaptionReader implements ObjectDeserializer {
        @Override
        @SuppressWarnings("unchecked")
        public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
            Object v = parser.parse();
            if (v == null) {
                return null;
            }
            if (v instanceof Map) {
                Map<String, Object> byLocale = (Map<String, Object>) v;
                Object text = byLocale.containsKey("zh_CN") ? byLocale.get("zh_CN")
                        : byLocale.isEmpty() ? null : byLocale.values().iterator().next();
                return (T) new LocaleString(text == null ? null : text.toString());
            }
            return (T) new LocaleString(v.toString());
        }

        @Override
        public int getFastMatchToken() {
            return JSONToken.LBRACE;
        }
    }
}
