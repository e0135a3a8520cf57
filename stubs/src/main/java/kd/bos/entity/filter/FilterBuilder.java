// Stands in for the platform: turns a FilterCondition into a QFilter.
package kd.bos.entity.filter;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;
import kd.bos.standin.EntityQuery;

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
     * other row is and-ed. No rows give no filter. A field the entity lacks fails. The values
     * "@currentuser", "@today" and "@now" take the user and time services' values. The flag is not
     * used by this stand-in.
     */
    public void buildFilter(boolean flag) {
        QFilter result = null;
        StringBuilder text = new StringBuilder();
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            if (entityType != null) {
                // resolves the field's path as a query does: a field the entity lacks fails here
                EntityQuery.where(entityType.getName(), new QFilter(row.getField(), "is null", null));
            }
            row.setValue(variable(row.getValue()));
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

    private Object variable(Object value) {
        if ("@currentuser".equals(value)) {
            return (userService == null ? new UserService() : userService).getCurrentUserId();
        }
        if ("@today".equals(value) || "@now".equals(value)) {
            Date now = (timeService == null ? new TimeService() : timeService).getCurrentSystemTime();
            if ("@now".equals(value)) {
                return now;
            }
            Calendar day = Calendar.getInstance();
            day.setTime(now);
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            return day.getTime();
        }
        return value;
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
        if (value instanceof Date) {
            return "'" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) + "'";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
