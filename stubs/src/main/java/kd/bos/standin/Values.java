// Stands in for the platform: the value rules of entity properties (coercion, defaults, storage form).
package kd.bos.standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;

public final class Values {
    private Values() {
    }

    /** What an unset value reads as. */
    public static Object defaultOf(IDataEntityProperty p) {
        if (p instanceof TextProp || p instanceof ComboProp) {
            return "";
        }
        if (p instanceof IntegerProp || p instanceof TimeProp) {
            return 0;
        }
        if (p instanceof BigIntProp) {
            return 0L;
        }
        if (p instanceof DecimalProp) {
            return BigDecimal.ZERO;
        }
        if (p instanceof BooleanProp) {
            return Boolean.FALSE;
        }
        return null;
    }

    /** A value set on a simple property, turned into the property's type. */
    public static Object coerce(IDataEntityProperty p, Object v) {
        if (v == null || p == null) {
            return v;
        }
        if (p instanceof MuliLangTextProp && v instanceof LocaleString) {
            return v;
        }
        if (p instanceof TextProp || p instanceof ComboProp) {
            return v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v.toString();
        }
        if (p instanceof BooleanProp) {
            if (v instanceof Boolean) {
                return v;
            }
            if (v instanceof Number) {
                return ((Number) v).intValue() != 0;
            }
            String s = v.toString().trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (p instanceof IntegerProp || p instanceof TimeProp) {
            return v instanceof Integer ? v : number(v, p).intValue();
        }
        if (p instanceof BigIntProp) {
            return v instanceof Long ? v : number(v, p).longValue();
        }
        if (p instanceof DecimalProp) {
            if (v instanceof BigDecimal) {
                return v;
            }
            if (v instanceof Double || v instanceof Float) {
                return BigDecimal.valueOf(((Number) v).doubleValue());
            }
            return number(v, p);
        }
        if (p instanceof DateTimeProp) {
            if (v instanceof Date) {
                return v;
            }
            if (v instanceof Number) {
                return new Date(((Number) v).longValue());
            }
            String s = v.toString().trim();
            try {
                return s.isEmpty() ? null
                        : new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
            } catch (ParseException e) {
                throw new IllegalArgumentException("not a date for " + p.getName() + ": " + s, e);
            }
        }
        return v;
    }

    private static BigDecimal number(Object v, IDataEntityProperty p) {
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        String s = String.valueOf(v).trim();
        try {
            return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number for " + p.getName() + ": " + v, e);
        }
    }

    /** A held value in the form its column stores: booleans '1'/'0', a blank text ' ', a reference its pk (0 when none). */
    public static Object toDb(IDataEntityProperty p, Object v) {
        if (p instanceof BasedataProp) {
            Object pk = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            return pk == null ? (textRef((BasedataProp) p) ? " " : 0L) : pk;
        }
        if (v == null) {
            v = defaultOf(p);
        }
        if (v instanceof LocaleString) {
            v = ((LocaleString) v).getLocaleValue();
        }
        if ((p instanceof TextProp || p instanceof ComboProp) && v != null && v.toString().isEmpty()) {
            return " ";
        }
        return StandInDb.jdbcValue(v);
    }

    private static boolean textRef(BasedataProp p) {
        return p.getComplexType() != null && p.getComplexType().getPrimaryKey() instanceof TextProp;
    }
}
