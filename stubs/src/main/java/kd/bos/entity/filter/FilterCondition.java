// Stand-in for the host platform: a saved filter condition (rows of field, compare operator, values, brackets and and/or logic).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Read from JSON such as
 * {"filterRow":[{"fieldName":"number","compareType":"in","value":[{"value":"A"}],"logic":"and"}]}.
 * compareType is a QFilter operator ("=", "!=", ">", "<", ">=", "<=", "in", "not in", "like", "not like",
 * "is null", "is not null") or one of "contains", "startswith", "endswith"; logic "and"/"or" (or "0"/"1") joins
 * the row to the next; leftBracket/rightBracket hold "(" / ")" characters.
 */
public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    public static class SimpleFilterRow {
        private String fieldName;
        private String compareType;
        private List<FilterValue> value = new ArrayList<>();
        private String leftBracket = "";
        private String rightBracket = "";
        private String logic = "and";

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getCompareType() {
            return compareType;
        }

        public void setCompareType(String compareType) {
            this.compareType = compareType;
        }

        public List<FilterValue> getValue() {
            return value;
        }

        public void setValue(List<FilterValue> value) {
            this.value = value;
        }

        public String getLeftBracket() {
            return leftBracket;
        }

        public void setLeftBracket(String leftBracket) {
            this.leftBracket = leftBracket;
        }

        public String getRightBracket() {
            return rightBracket;
        }

        public void setRightBracket(String rightBracket) {
            this.rightBracket = rightBracket;
        }

        public String getLogic() {
            return logic;
        }

        public void setLogic(String logic) {
            this.logic = logic;
        }
    }

    public static class FilterValue {
        private Object value;

        public FilterValue() {
        }

        public FilterValue(Object value) {
            this.value = value;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }
}
