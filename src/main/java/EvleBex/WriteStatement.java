/*
 * Names a table write by its verb; all behavior comes from TableStatement.
 */
package EvleBex;

/**
 * An INSERT, UPSERT or UPDATE of a command: sent to QuickBooks, it returns the rows it wrote.
 */
public class WriteStatement extends TableStatement {
    public WriteStatement(String verb) {
        super(verb);
    }
}
