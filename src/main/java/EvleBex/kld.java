package EvleBex;

import java.util.List;

/**
 * When the query a session runs now started.
 */
public class kld {
    public final long started = System.currentTimeMillis();

    public kld(kic command, List<QueryParameter> parameters) {
    }
}
