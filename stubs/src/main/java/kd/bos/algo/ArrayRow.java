// Stands in for the platform: a row held as an array of values with its RowMeta.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

public class ArrayRow implements Row {

    protected final RowMeta rowMeta;
    protected final Object[] values;

    public ArrayRow(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        return values[rowMeta.getFieldIndex(field)];
    }

    @Override
    public String getString(int index) {
        return toStringValue(get(index));
    }

    @Override
    public String getString(String field) {
        return toStringValue(get(field));
    }

    @Override
    public Long getLong(int index) {
        return toLong(get(index));
    }

    @Override
    public Long getLong(String field) {
        return toLong(get(field));
    }

    @Override
    public Integer getInteger(int index) {
        return toInteger(get(index));
    }

    @Override
    public Integer getInteger(String field) {
        return toInteger(get(field));
    }

    @Override
    public BigDecimal getBigDecimal(int index) {
        return toBigDecimal(get(index));
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return toBigDecimal(get(field));
    }

    @Override
    public Date getDate(int index) {
        return toDate(get(index));
    }

    @Override
    public Date getDate(String field) {
        return toDate(get(field));
    }

    @Override
    public Boolean getBoolean(int index) {
        return toBoolean(get(index));
    }

    @Override
    public Boolean getBoolean(String field) {
        return toBoolean(get(field));
    }

    static String toStringValue(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s).longValue();
    }

    static Integer toInteger(Object v) {
        Long l = toLong(v);
        return l == null ? null : l.intValue();
    }

    static BigDecimal toBigDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof BigInteger) {
            return new BigDecimal((BigInteger) v);
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        throw new IllegalArgumentException("not a date: " + v);
    }

    static Boolean toBoolean(Object v) {
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
