package EvleBex;

/**
 * Ages the query cache.
 */
public class wcc {
    /** Drops the cache entries loaded more than the given seconds ago. */
    public static void a(int seconds) {
        long oldest = System.currentTimeMillis() - seconds * 1000L;
        jo.ai.values().removeIf(entry -> entry.loadedAt < oldest);
    }
}
