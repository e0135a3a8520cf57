// Stands in for the platform: turns a FilterCondition into a QFilter.
package kd.bos.entity.filter;

import java.util.Collection;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private TimeService timeService;
    private UserService userService;
    private QFilter qFilter;
    private String filterString;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void setTimeService(TimeService timeService) {
        this.timeService = timeService;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    /**
     * Builds the rows, left to right: a row with logic "or" is or-ed onto what came before, any
     * other row is and-ed. No rows give no filter. The flag is not used by this stand-in.
     */
    public void buildFilter(boolean flag) {
        QFilter result = null;
        StringBuilder text = new StringBuilder();
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            QFilter q = new QFilter(row.getField(), row.getOp(), row.getValue());
            boolean or = "or".equalsIgnoreCase(row.getLogic());
            if (result == null) {
                result = q;
            } else {
                result = or ? result.or(q) : result.and(q);
                text.append(or ? " or " : " and ");
            }
            text.append(row.getField()).append(' ').append(row.getOp());
            if (row.getValue() != null) {
                text.append(' ').append(literal(row.getValue()));
            }
        }
        qFilter = result;
        filterString = text.toString();
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    /** The built filter as text, e.g. "status = 'C' and qty > 0". */
    public String getFilterString() {
        return filterString;
    }

    private static String literal(Object value) {
        if (value instanceof Collection) {
            StringBuilder sb = new StringBuilder("(");
            for (Object v : (Collection<?>) value) {
                if (sb.length() > 1) {
                    sb.append(',');
                }
                sb.append(literal(v));
            }
            return sb.append(')').toString();
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
