package EvleBex;

/**
 * A session's query-cache counts since the last cache reset.
 */
public class sfb {
    public int hits;
    public int misses;
}
