// Stand-in for the host platform: a query condition on property paths, combined with and/or (both change the filter in place and return it), translated to SQL with bound parameters by OrmQuery.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final int NORMAL = 0;
    private static final int EXPR = 1;
    private static final int SQL_EXPRESS = 2;
    private static final int JOIN = 3;
    private static final int EMPTY_OR_NOT_EXISTS = 4;
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("and", "or", "not", "in", "is", "null",
            "like", "between", "exists", "select", "from", "where", "case", "when", "then", "else", "end", "true",
            "false", "as", "on", "join", "left", "inner", "distinct", "escape", "group", "by", "order", "asc", "desc",
            "having", "union", "all", "any", "some"));

    private final int type;
    private final String property;
    private final String cp;
    private final Object value;
    private String expr;
    private Object[] exprParams = new Object[0];
    private QFilter joinFilter;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(NORMAL, property, cp, value);
    }

    public QFilter(String property, String cp) {
        this(NORMAL, property, cp, null);
    }

    private QFilter(int type, String property, String cp, Object value) {
        this.type = type;
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** A raw condition over property paths with '?' parameters, e.g. "bos_org_structure.view = ?". */
    public static QFilter of(String expression, Object... params) {
        QFilter f = new QFilter(EXPR, null, null, null);
        f.expr = expression;
        f.exprParams = params == null ? new Object[0] : params;
        return f;
    }

    /** property op expression, the expression being over property paths or columns (e.g. "id != fmasterid"). */
    public static QFilter sqlExpress(String property, String cp, String expression) {
        QFilter f = new QFilter(SQL_EXPRESS, property, cp, null);
        f.expr = expression;
        return f;
    }

    /** property in (select entity.field from entity where filter); entityField is "entity.field". */
    public static QFilter join(String property, String entityField, QFilter filter) {
        QFilter f = new QFilter(JOIN, property, QCP.in, entityField);
        f.joinFilter = filter;
        return f;
    }

    /** The property is empty (null, blank, 0) or, for an entry, has no row. */
    public static QFilter emptyOrNotExists(String property) {
        return new QFilter(EMPTY_OR_NOT_EXISTS, property, QCP.is_null, null);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"AND", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"OR", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter copy() {
        QFilter f = new QFilter(type, property, cp, value);
        f.expr = expr;
        f.exprParams = exprParams;
        f.joinFilter = joinFilter;
        for (Object[] n : nests) {
            f.nests.add(new Object[] {n[0], ((QFilter) n[1]).copy()});
        }
        return f;
    }

    // ---- SQL ----

    String toSql(OrmQuery q) {
        String sql = selfSql(q);
        for (Object[] n : nests) {
            sql = "(" + sql + ") " + n[0] + " (" + ((QFilter) n[1]).toSql(q) + ")";
        }
        return sql;
    }

    private String selfSql(OrmQuery q) {
        switch (type) {
            case EXPR: {
                String s = translate(q, expr);
                q.ctx.params.addAll(Arrays.asList(exprParamValues()));
                return s;
            }
            case SQL_EXPRESS:
                return q.resolve(property).sql + " " + op(cp) + " " + translate(q, expr);
            case JOIN:
                return joinSql(q);
            case EMPTY_OR_NOT_EXISTS:
                return emptySql(q.resolve(property), false);
            default:
                return normalSql(q);
        }
    }

    private Object[] exprParamValues() {
        Object[] values = new Object[exprParams.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = OrmQuery.toParam(null, exprParams[i]);
        }
        return values;
    }

    private String normalSql(OrmQuery q) {
        OrmQuery.Resolved r = q.resolve(property);
        String c = op(cp);
        switch (c) {
            case "IN":
            case "NOT IN": {
                List<Object> values = OrmQuery.flatten(value);
                if (values.isEmpty()) {
                    return "IN".equals(c) ? "1 = 0" : "1 = 1";
                }
                StringBuilder sb = new StringBuilder(r.sql).append(' ').append(c).append(" (");
                for (int i = 0; i < values.size(); i++) {
                    sb.append(i == 0 ? "?" : ", ?");
                    q.ctx.params.add(OrmQuery.toParam(r.kind, values.get(i)));
                }
                return sb.append(')').toString();
            }
            case "IS NULL":
                return emptySql(r, false);
            case "IS NOT NULL":
                return emptySql(r, true);
            default:
                if (value == null && ("=".equals(c) || "<>".equals(c))) {
                    return r.sql + ("=".equals(c) ? " IS NULL" : " IS NOT NULL");
                }
                Object v = value;
                if (v != null && (v instanceof java.util.Collection || v.getClass().isArray())) {
                    List<Object> values = OrmQuery.flatten(v);
                    v = values.isEmpty() ? null : values.get(0);
                }
                q.ctx.params.add(OrmQuery.toParam(r.kind, v));
                return r.sql + " " + c + " ?";
        }
    }

    private static String emptySql(OrmQuery.Resolved r, boolean negate) {
        String s;
        if (DynamicProperty.LONG.equals(r.kind) || DynamicProperty.INT.equals(r.kind)
                || DynamicProperty.DECIMAL.equals(r.kind)) {
            s = "(" + r.sql + " IS NULL OR " + r.sql + " = 0)";
        } else if (DynamicProperty.STRING.equals(r.kind) || DynamicProperty.TEXT.equals(r.kind)
                || DynamicProperty.LOCALE.equals(r.kind) || DynamicProperty.BOOLEAN.equals(r.kind)) {
            s = "(" + r.sql + " IS NULL OR " + r.sql + " = '' OR " + r.sql + " = ' ')";
        } else {
            s = r.sql + " IS NULL";
        }
        return negate ? "NOT " + s : s;
    }

    private String joinSql(OrmQuery q) {
        String entityField = (String) value;
        int dot = entityField.indexOf('.');
        MainEntityType st = OrmQuery.entityOf(entityField.substring(0, dot));
        OrmQuery sub = new OrmQuery(st, q.ctx);
        String left = q.resolve(property).sql;
        String where = joinFilter == null ? "" : joinFilter.toSql(sub);
        String sel = sub.resolve(entityField.substring(dot + 1)).sql;
        return left + " IN (SELECT " + sel + sub.fromClause() + (where.isEmpty() ? "" : " WHERE " + where) + ")";
    }

    static String op(String cp) {
        String c = cp == null ? "=" : cp.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
        switch (c) {
            case "==":
            case "=":
                return "=";
            case "!=":
            case "<>":
                return "<>";
            case "in":
                return "IN";
            case "not in":
                return "NOT IN";
            case "like":
            case "ftlike":
                return "LIKE";
            case "not like":
                return "NOT LIKE";
            case "is null":
                return "IS NULL";
            case "is not null":
                return "IS NOT NULL";
            case ">":
            case "<":
            case ">=":
            case "<=":
                return c;
            default:
                throw new IllegalArgumentException("unsupported QFilter operator " + cp);
        }
    }

    /** Replaces the property paths (or column names) in a condition text by their SQL columns. */
    static String translate(OrmQuery q, String text) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (c == '\'') {
                int j = i + 1;
                while (j < n) {
                    if (text.charAt(j) == '\'') {
                        if (j + 1 < n && text.charAt(j + 1) == '\'') {
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    j++;
                }
                sb.append(text, i, Math.min(j + 1, n));
                i = j + 1;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_'
                        || text.charAt(j) == '.')) {
                    j++;
                }
                String word = text.substring(i, j);
                int k = j;
                while (k < n && text.charAt(k) == ' ') {
                    k++;
                }
                boolean function = k < n && text.charAt(k) == '(';
                OrmQuery.Resolved r = KEYWORDS.contains(word.toLowerCase(Locale.ROOT)) || function ? null
                        : q.tryResolve(word);
                sb.append(r == null ? word : r.sql);
                i = j;
            } else if (c == '!' && i + 1 < n && text.charAt(i + 1) == '=') {
                sb.append("<>");
                i += 2;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        String s;
        switch (type) {
            case EXPR:
                s = expr;
                break;
            case SQL_EXPRESS:
                s = property + " " + cp + " " + expr;
                break;
            case JOIN:
                s = property + " in " + value + " where (" + joinFilter + ")";
                break;
            default:
                s = property + " " + cp + " " + (value != null && value.getClass().isArray()
                        ? OrmQuery.flatten(value) : value);
        }
        for (Object[] nest : nests) {
            s = "(" + s + ") " + nest[0] + " (" + nest[1] + ")";
        }
        return s;
    }
}
