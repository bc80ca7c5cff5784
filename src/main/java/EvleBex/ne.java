package EvleBex;

import java.util.List;

/**
 * The query a session runs now, with its parameters.
 */
public class ne {
    public final kic command;
    public final List<QueryParameter> parameters;

    public ne(kic command, List<QueryParameter> parameters) {
        this.command = command;
        this.parameters = parameters;
    }
}
