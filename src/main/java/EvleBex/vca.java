package EvleBex;

/**
 * RESET CACHE: everything (t), or the entries older than u seconds.
 */
public class vca {
    public boolean t;
    public int u;
}
