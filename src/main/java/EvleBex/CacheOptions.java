/*
 * Turns the CacheOptions setting into yes-or-no flags for the cache's default behaviors.
 */
package EvleBex;

/**
 * Cache defaults, from the CacheOptions setting: a comma-separated list of drop,
 * addcolumns, merge, truncate and continueonerror.
 */
public class CacheOptions {
    private final String options;

    CacheOptions(String options) {
        // Example: Drop, Merge becomes ,drop,merge, so has() matches whole tokens only, and
        // addcolumns never matches a search for columns. A null setting leaves every flag false.
        this.options = options == null ? "" : "," + options.toLowerCase().replace(" ", "") + ",";
    }

    private boolean has(String option) {
        return options.contains("," + option + ",");
    }

    public boolean drop() {
        return has("drop");
    }

    public boolean addColumns() {
        return has("addcolumns");
    }

    public boolean merge() {
        return has("merge");
    }

    public boolean truncate() {
        return has("truncate");
    }

    public boolean continueOnError() {
        return has("continueonerror");
    }
}
