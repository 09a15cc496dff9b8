// Stand-in for the host platform: whether the current query goes to a search engine; never here.
package kd.bos.orm.query.fulltext;

public final class ESAdapterContext {
    private ESAdapterContext() {
    }

    public static boolean isEsQuery() {
        return false;
    }
}
