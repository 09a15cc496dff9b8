// Stand-in for the host platform: a DataSet over rows held in memory (labels plus one Object[] per row).
package kd.bos.algo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

public class ListDataSet implements DataSet {
    private final List<Object[]> rows;
    private final String[] labels;
    private final Map<String, Integer> index = new HashMap<>();
    private int position;
    private boolean closed;

    public ListDataSet(String[] labels, List<Object[]> rows) {
        this.labels = labels.clone();
        this.rows = rows;
        for (int i = 0; i < labels.length; i++) {
            index.putIfAbsent(labels[i].toLowerCase(Locale.ROOT), i);
        }
    }

    public String[] getLabels() {
        return labels.clone();
    }

    int indexOf(String label) {
        Integer i = label == null ? null : index.get(label.toLowerCase(Locale.ROOT));
        if (i == null) {
            throw new IllegalArgumentException("No field '" + label + "' in " + String.join(", ", labels));
        }
        return i;
    }

    @Override
    public boolean hasNext() {
        return !closed && position < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ListRow(this, rows.get(position++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<>() {
            @Override
            public boolean hasNext() {
                return ListDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return ListDataSet.this.next();
            }
        };
    }

    @Override
    public void close() {
        closed = true;
    }
}
