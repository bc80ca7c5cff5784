/*
 * Tracks whether a cached table is still loading or its load failed, and when it was loaded;
 * CacheAging reads loadedAt.
 */
package EvleBex;

/**
 * A table's entry in the query cache: when it was loaded and whether that load finished well.
 */
public class CacheEntry {
    /**
     * endLoad resets this, so an entry's age counts from when its load finished.
     */
    long loadedAt = System.currentTimeMillis();
    private boolean loading = true;
    private boolean failed;

    /** True while the table is being loaded, or when its load failed: the entry cannot serve queries. */
    public boolean isUnusable() {
        return loading || failed;
    }

    void endLoad(boolean success) {
        loading = false;
        failed = !success;
        loadedAt = System.currentTimeMillis();
    }
}
