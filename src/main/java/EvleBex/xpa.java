package EvleBex;

import java.util.List;

/**
 * The log of the query a session is running.
 */
public class xpa {
    private final kic command;
    private final jo session;

    public xpa(int flags, kic command, List<QueryParameter> params, jo session) {
        this.command = command;
        this.session = session;
    }

    /** The query cache could not answer the query. */
    public void e() {
        session.aj.misses++;
        session.a("Query cache miss: [" + command.a() + "].", 2);
    }
}
