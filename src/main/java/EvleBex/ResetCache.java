/*
 * A plain holder of a RESET CACHE command's two options.
 */
package EvleBex;

/**
 * RESET CACHE: everything (all), or the entries older than the given seconds.
 */
public class ResetCache {
    public boolean all;
    public int seconds;
}
