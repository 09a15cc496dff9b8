// Stand-in for the host platform: builds a QFilter over an entity from a FilterCondition (rows joined with and/or, brackets respected; without brackets the rows are combined from left to right).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter filter;
    private int pos;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        List<FilterCondition.SimpleFilterRow> rows = condition == null || condition.getFilterRow() == null
                ? new ArrayList<>() : condition.getFilterRow();
        tokens = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            FilterCondition.SimpleFilterRow row = rows.get(i);
            for (int k = count(row.getLeftBracket(), '('); k > 0; k--) {
                tokens.add("(");
            }
            tokens.add(rowFilter(row));
            for (int k = count(row.getRightBracket(), ')'); k > 0; k--) {
                tokens.add(")");
            }
            if (i < rows.size() - 1) {
                tokens.add(logic(row.getLogic()));
            }
        }
        pos = 0;
        filter = tokens.isEmpty() ? null : sequence();
    }

    public QFilter getQFilter() {
        return filter;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    private List<Object> tokens;

    /** Conditions joined by and/or, combined from left to right. */
    private QFilter sequence() {
        QFilter result = atom();
        while (pos < tokens.size() && ("and".equals(tokens.get(pos)) || "or".equals(tokens.get(pos)))) {
            String op = (String) tokens.get(pos++);
            QFilter next = atom();
            if (next == null) {
                continue;
            }
            result = result == null ? next : "or".equals(op) ? result.or(next) : result.and(next);
        }
        return result;
    }

    private QFilter atom() {
        if (pos >= tokens.size()) {
            return null;
        }
        Object t = tokens.get(pos++);
        if ("(".equals(t)) {
            QFilter inner = sequence();
            if (pos < tokens.size() && ")".equals(tokens.get(pos))) {
                pos++;
            }
            return inner;
        }
        if (t instanceof QFilter) {
            return (QFilter) t;
        }
        return atom();
    }

    private static int count(String s, char c) {
        int n = 0;
        if (s != null) {
            for (char x : s.toCharArray()) {
                if (x == c) {
                    n++;
                }
            }
        }
        return n;
    }

    private static String logic(String logic) {
        if (logic == null) {
            return "and";
        }
        String l = logic.trim().toLowerCase(Locale.ROOT);
        return "1".equals(l) || "or".equals(l) ? "or" : "and";
    }

    private static QFilter rowFilter(FilterCondition.SimpleFilterRow row) {
        List<Object> values = new ArrayList<>();
        if (row.getValue() != null) {
            for (FilterCondition.FilterValue v : row.getValue()) {
                values.add(v == null ? null : v.getValue());
            }
        }
        String cp = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase(Locale.ROOT);
        Object first = values.isEmpty() ? null : values.get(0);
        switch (cp) {
            case "in":
            case "not in":
                return new QFilter(row.getFieldName(), cp, values);
            case "contains":
                return new QFilter(row.getFieldName(), "like", "%" + first + "%");
            case "startswith":
                return new QFilter(row.getFieldName(), "like", first + "%");
            case "endswith":
                return new QFilter(row.getFieldName(), "like", "%" + first);
            case "is null":
            case "is not null":
                return new QFilter(row.getFieldName(), cp);
            default:
                return new QFilter(row.getFieldName(), cp, first);
        }
    }
}
