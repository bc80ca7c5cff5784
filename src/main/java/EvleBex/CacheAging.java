/*
 * Evicts the cache entries whose load ended more than a given number of seconds ago.
 */
package EvleBex;

/**
 * Ages the query cache.
 */
public class CacheAging {
    /** Drops the cache entries loaded more than the given seconds ago. */
    public static void dropOlderThan(int seconds) {
        // Multiplying by 1000L makes the product a long, so an age of 3,000,000 seconds does not
        // overflow int.
        long oldest = System.currentTimeMillis() - seconds * 1000L;
        Session.cachedTables.values().removeIf(entry -> entry.loadedAt < oldest);
    }
}
