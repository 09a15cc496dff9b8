// Stand-in for the host platform: a Row of a ListDataSet, converting values to the type asked for.
package kd.bos.algo;

import java.math.BigDecimal;

public class ListRow implements Row {
    private final ListDataSet owner;
    private final Object[] values;

    ListRow(ListDataSet owner, Object[] values) {
        this.owner = owner;
        this.values = values;
    }

    @Override
    public Object get(String label) {
        return values[owner.indexOf(label)];
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Long getLong(String label) {
        return toLong(get(label));
    }

    @Override
    public Long getLong(int index) {
        return toLong(get(index));
    }

    @Override
    public Integer getInteger(String label) {
        Long value = toLong(get(label));
        return value == null ? null : value.intValue();
    }

    @Override
    public Integer getInteger(int index) {
        Long value = toLong(get(index));
        return value == null ? null : value.intValue();
    }

    @Override
    public String getString(String label) {
        return toText(get(label));
    }

    @Override
    public String getString(int index) {
        return toText(get(index));
    }

    private static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text).longValue();
    }

    private static String toText(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }
}
