// Stand-in for the host platform: rows read by a query, consumed once as a forward-only cursor.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    boolean hasNext();

    Row next();

    @Override
    void close();
}
