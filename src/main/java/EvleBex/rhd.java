package EvleBex;

/**
 * An INSERT, UPSERT or UPDATE of a command: sent to QuickBooks, it returns the rows it wrote.
 */
public class rhd extends tm {
    public rhd(String verb) {
        super(verb);
    }
}
