// Stands in for the platform: a stored filter, as a list of rows {field, op, value, logic}.
package kd.bos.entity.filter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONType;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

/**
 * JSON: either the list of rows itself, or {"filterRow": [rows], "filter": text}. A row's logic
 * ("and" or "or", default "and") joins it to the rows before it.
 */
@JSONType(deserializer = FilterCondition.Reader.class)
public class FilterCondition {
    private List<FilterRow> filterRow = new ArrayList<>();
    private String filter;

    public List<FilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<FilterRow> filterRow) {
        this.filterRow = filterRow == null ? new ArrayList<>() : filterRow;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public static class FilterRow {
        private String field;
        private String op;
        private Object value;
        private String logic;

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        public String getOp() {
            return op;
        }

        public void setOp(String op) {
            this.op = op;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public String getLogic() {
            return logic;
        }

        public void setLogic(String logic) {
            this.logic = logic;
        }
    }

    public static class Reader implements ObjectDeserializer {
        @SuppressWarnings("unchecked")
        @Override
        public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
            Object parsed = parser.parse();
            if (parsed == null) {
                return null;
            }
            FilterCondition cond = new FilterCondition();
            JSONArray rows = null;
            if (parsed instanceof JSONArray) {
                rows = (JSONArray) parsed;
            } else if (parsed instanceof JSONObject) {
                JSONObject obj = (JSONObject) parsed;
                rows = obj.getJSONArray("filterRow");
                cond.setFilter(obj.getString("filter"));
            } else {
                throw new IllegalArgumentException("not a filter condition: " + parsed);
            }
            if (rows != null) {
                for (int i = 0; i < rows.size(); i++) {
                    cond.getFilterRow().add(rows.getJSONObject(i).toJavaObject(FilterRow.class));
                }
            }
            return (T) cond;
        }

        @Override
        public int getFastMatchToken() {
            return JSONToken.LBRACE;
        }
    }
}
