package EvleBex;

/**
 * Cache defaults, from the CacheOptions setting: a comma-separated list of drop,
 * addcolumns, merge, truncate and continueonerror.
 */
public class odc {
    private final String options;

    odc(String options) {
        this.options = options == null ? "" : "," + options.toLowerCase().replace(" ", "") + ",";
    }

    private boolean has(String option) {
        return options.contains("," + option + ",");
    }

    public boolean c() {
        return has("drop");
    }

    public boolean d() {
        return has("addcolumns");
    }

    public boolean f() {
        return has("merge");
    }

    public boolean g() {
        return has("truncate");
    }

    public boolean j() {
        return has("continueonerror");
    }
}
