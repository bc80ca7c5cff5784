/*
 * Pairs a command with the parameters it runs with; both are fixed once the object is built.
 */
package EvleBex;

import java.util.List;

/**
 * The query a session runs now, with its parameters.
 */
public class CurrentQuery {
    public final SqlCommand command;
    public final List<QueryParameter> parameters;

    public CurrentQuery(SqlCommand command, List<QueryParameter> parameters) {
        this.command = command;
        this.parameters = parameters;
    }
}
