/*
 * Evaluates a small formula of the form if(condition,trueValue,falseValue) against one Row. exec
 * strips spaces, lowercases the text and checks the if(...) shape, then resolves both result
 * operands. It asks execVal to decide the condition; execVal splits on one operator, resolves its
 * two operands the same way and compares them through compare. An operand is either now() (today's
 * date at midnight from getCurDate), '' (an empty string) or a field name read from the Row, and a
 * null field reads as an empty string. IsexecMode repeats only exec's shape check.
 */
package kd.mmc.mds.common.setoff;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FormulaExec {

    /**
     * Token standing for today's date instead of a Row field; it is matched after spaces are
     * removed and the text is lowercased.
     */
    private static final String CNOW = "now()";
    private static final Log logger = LogFactory.getLog(FormulaExec.class);

    /**
     * 计算公式的执行
     *
     * @return 公式 if(条件,真值,假值) 的结果
     */
    public static Object exec(String  mualstr, Row obj) {

        Object res = null;
        // Because spaces are removed and the whole text is lowercased, field names are looked up
        // in the Row in lowercase and NOW() matches now(); for example "If(Qty > 0, a, b)" becomes
        // "if(qty>0,a,b)".
        String execString =mualstr.replaceAll(" ", "").toLowerCase();
        // The shortest formula with an operator, such as if(a>b,c,d), has 11 characters, so
        // shorter text returns null; text failing the shape checks below also returns null.
        if (execString.length() <= 10) {
            return res;
        }
        String ifString = execString.substring(0, 3);
        String endstring = execString.substring(execString.length() - 1, execString.length());
        if ("if(".equals(ifString) && ")".equals(endstring)) {
            execString = execString.substring(3, execString.length() - 1);
            // Splitting on every comma means a condition or operand that itself contains a comma
            // yields more than three parts and returns null.
            String[] split2 = execString.split(",");
            if (split2.length != 3) {
                return res;
            }
            //true then
            String trueval = split2[1];
            String falseval = split2[2];


            //时间转为当前时间
            Date curdate = getCurDate();
            Object realtrueval;
            if (CNOW.equals(trueval)) {
                realtrueval = curdate;
            } else if ("''".equals(trueval)) {
                realtrueval = "";
            } else {
                // Any other text is passed to Row.get as a field name, not parsed as a literal, so
                // a bare 0 is also treated as a field name.
                realtrueval = obj.get(trueval);
                if (realtrueval == null) {
                    realtrueval = "";
                }
            }

            Object realfalseval;
            if (CNOW.equals(falseval)) {
                realfalseval = curdate;
            } else if ("''".equals(falseval)) {
                realfalseval = "";
            } else {
                realfalseval = obj.get(falseval);
                if (realfalseval == null) {
                    realfalseval = "";
                }
            }

            String cfdstr = split2[0];
            // Example: if(qty>=minqty,now(),'') with qty 5 and minqty 3 as Integers returns
            // today's date; if qty is null it reads as "", compare gives -1 against the Integer,
            // and the result is ''.
            if (execVal(cfdstr, obj)) {
                return realtrueval;
            }
            return realfalseval;

        }

        return res;
    }


    /**
     * Decides one condition by taking the first operator found in the fixed order below, splitting
     * on it and requiring exactly two parts.
     */
    private static boolean execVal(String cfdstr, Row obj) {
        boolean res = false;
        String[] split2 = new String[0];
        // split2 starts empty, so when no operator appears both length checks fail, the initial op
        // never takes effect and the result is false.
        ExecOperator op = ExecOperator.LARGE_THEN;

        //支持 && || != >= <=
        if (cfdstr.indexOf("&&") >= 0) {
            split2 = cfdstr.split("&&");
            op = ExecOperator.AND_THEN;
        } else if (cfdstr.indexOf("||") >= 0) {
            split2 = cfdstr.split("\\|\\|");
            op = ExecOperator.OR_THEN;
        } else if (cfdstr.indexOf("!=") >= 0) {
            split2 = cfdstr.split("!=");
            op = ExecOperator.NOT_EQUALS;
        } else if (cfdstr.indexOf(">=") >= 0) {
            split2 = cfdstr.split(">=");
            op = ExecOperator.LARGE_EQUALS;
        } else if (cfdstr.indexOf("<=") >= 0) {
            split2 = cfdstr.split("<=");
            op = ExecOperator.LESS_EQUALS;
        } else if (cfdstr.indexOf('>') >= 0) {
            split2 = cfdstr.split(">");
            op = ExecOperator.LARGE_THEN;
        } else if (cfdstr.indexOf('<') >= 0) {
            split2 = cfdstr.split("<");
            op = ExecOperator.LESS_THEN;
        } else if (cfdstr.indexOf('=') >= 0) {
            split2 = cfdstr.split("=");
            op = ExecOperator.EQUALS_THEN;
        }

        // "&&" and "||" join two conditions, each evaluated on its own.
        if (split2.length == 2 && (op == ExecOperator.AND_THEN || op == ExecOperator.OR_THEN)) {
            boolean left = execVal(split2[0], obj);
            return op == ExecOperator.AND_THEN ? left && execVal(split2[1], obj) : left || execVal(split2[1], obj);
        }
        if (split2.length == 2) {
            String aval = "";
            String bval = "";
            for (int i = 0; i < split2.length; i++) {
                if (i == 0) {
                    aval = split2[i];
                }
                if (i == 1) {
                    bval = split2[i];
                }
            }

            //时间转为当前时间
            Date curdate = getCurDate();
            Object realaval;
            if (CNOW.equals(aval)) {
                realaval = curdate;
            } else if ("''".equals(aval)) {
                realaval = "";
            } else {
                realaval = obj.get(aval);
                if (realaval == null) {
                    realaval = "";
                }
            }
           Object realbval;
            if (CNOW.equals(bval)) {
                realbval = curdate;
            } else if ("''".equals(bval)) {
                realbval = "";
            } else {
                realbval = obj.get(bval);
                if (realbval == null) {
                    realbval = "";
                }
            }


            // Because compare returns -1 for mismatched or unsupported types, such pairs make !=,
            // < and <= true, and =, > and >= false.
            switch (op) {
                case NOT_EQUALS:
                    int x = compare(realaval, realbval);
                    if (x == 0) {
                        res = false;
                    } else {
                        res = true;
                    }
                    break;
                case LARGE_EQUALS:
                    x = compare(realaval, realbval);
                    if (x >= 0) {
                        res = true;
                    } else {
                        res = false;
                    }
                    break;
                case LESS_EQUALS:
                    x = compare(realaval, realbval);
                    if (x <= 0) {
                        res = true;
                    } else {
                        res = false;
                    }
                    break;
                case LARGE_THEN:

                    x = compare(realaval, realbval);
                    if (x > 0) {
                        res = true;
                    } else {
                        res = false;
                    }
                    break;
                case LESS_THEN:
                    x = compare(realaval, realbval);
                    if (x < 0) {
                        res = true;
                    } else {
                        res = false;
                    }
                    break;
                case EQUALS_THEN:
                    x = compare(realaval, realbval);
                    if (x == 0) {
                        res = true;
                    } else {
                        res = false;
                    }
                    break;
                case OR_THEN:

                    break;
                case AND_THEN:

                    break;
                default:
                    break;
            }


        }
        return res;
    }

    /**
     * Orders only same-type pairs of Boolean, String, Integer, Long, Date, LocalDateTime or
     * BigDecimal by their natural order. Strings compare lexically, so "10" is less than "9", and
     * BigDecimal ignores scale, so 1.0 equals 1.00. Any other pairing returns -1, including
     * Integer against Long or an empty string from a null field against a number.
     */
    private static int compare(Object o1, Object o2) {
        if (o1 instanceof Boolean && o2 instanceof Boolean) {
            Boolean g1 = (Boolean) o1;
            Boolean g2 = (Boolean) o2;
            return g1.compareTo(g2);
        }

        if (o1 instanceof String && o2 instanceof String) {
            String g1 = (String) o1;
            String g2 = (String) o2;
            return g1.compareTo(g2);
        }

        if (o1 instanceof Integer && o2 instanceof Integer) {
            Integer g1 = (Integer) o1;
            Integer g2 = (Integer) o2;
            return g1.compareTo(g2);
        }

        if (o1 instanceof Long && o2 instanceof Long) {
            Long g1 = (Long) o1;
            Long g2 = (Long) o2;
            return g1.compareTo(g2);
        }

        if (o1 instanceof Date && o2 instanceof Date) {
            Date g1 = (Date) o1;
            Date g2 = (Date) o2;
            return g1.compareTo(g2);
        }

        if (o1 instanceof LocalDateTime && o2 instanceof LocalDateTime) {
            LocalDateTime g1 = (LocalDateTime) o1;
            LocalDateTime g2 = (LocalDateTime) o2;
            return g1.compareTo(g2);
        }

        if (o1 instanceof BigDecimal && o2 instanceof BigDecimal) {
            BigDecimal g1 = (BigDecimal) o1;
            BigDecimal g2 = (BigDecimal) o2;
            return g1.compareTo(g2);
        }

        return -1;
    }


    /**
     * Formats the current time as yyyy-MM-dd and parses it back, which drops the time of day and
     * gives today at 00:00 in the JVM default time zone. If parsing fails, it logs a warning and
     * returns the current time with its hours intact.
     */
    private static Date getCurDate() {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String s = sdf.format(new Date());
        Date res = new Date();
        try {
            res = sdf.parse(s);
        } catch (Exception e) {
            logger.warn(e);
            return new Date();
        }
        return res;
    }


    /**
     * Applies only exec's length, if( prefix and ) suffix checks, not the three-part comma split,
     * so true here does not guarantee that exec returns a value.
     */
    public static boolean IsexecMode(String  mualstr) {

        String execString =mualstr.replaceAll(" ", "").toLowerCase();
        if (execString.length() <= 10) {
            return false;
        }
        String ifString = execString.substring(0, 3);
        String endstring = execString.substring(execString.length() - 1, execString.length());
        if ("if(".equals(ifString) && ")".equals(endstring)) {
            return true;
        }
        return false;
    }


    /**
     * Operator kinds chosen by execVal; each carries its text token through getCode, while execVal
     * detects operators with its own string literals.
     */
    private enum ExecOperator {
        AND_THEN("&&"),
        OR_THEN("||"),
        NOT_EQUALS("!="),
        LARGE_EQUALS(">="),
        LESS_EQUALS("<="),
        LARGE_THEN(">"),
        LESS_THEN("<"),
        EQUALS_THEN("=");

        private String code;

        ExecOperator(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

}
