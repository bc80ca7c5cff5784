/*
 * Hit and miss counters that a session keeps for its query cache.
 */
package EvleBex;

/**
 * A session's query-cache counts since the last cache reset.
 */
public class CacheStats {
    public int hits;
    public int misses;
}
