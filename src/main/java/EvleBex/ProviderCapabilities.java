/*
 * Loads a properties resource once into a singleton and answers boolean flags and comma-separated
 * lists from it. Any load failure, including a missing resource (Properties.load rejects a null
 * stream), is rethrown as IllegalStateException while the class initializes.
 */
package EvleBex;

import java.io.InputStream;
import java.util.Properties;

/**
 * What the provider can do itself, read from capabilities.properties beside this class.
 */
public class ProviderCapabilities {
    /**
     * Declared before aggregates, which calls INSTANCE.list: static fields initialize in textual
     * order, so INSTANCE would still be null there if it were declared later.
     */
    public static final ProviderCapabilities INSTANCE = new ProviderCapabilities();
    /** The aggregate functions the provider computes itself, or null when none are listed. */
    public static String[] aggregates = INSTANCE.list("Aggregates");

    final Properties properties = new Properties();

    private ProviderCapabilities() {
        try (InputStream in = ProviderCapabilities.class.getResourceAsStream("capabilities.properties")) {
            properties.load(in);
        } catch (Exception e) {
            throw new IllegalStateException("The provider's capabilities cannot be read.", e);
        }
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        return ValueUtil.toBoolean(properties.getProperty(name), defaultValue);
    }

    public boolean getBoolean(String name) {
        return getBoolean(name, false);
    }

    String[] list(String name) {
        String value = properties.getProperty(name);
        // Splits on commas and drops the spaces around them: " Sum , Avg " gives Sum and Avg. A
        // blank or absent value gives null, not an empty array.
        return ValueUtil.isBlank(value) ? null : value.trim().split("\\s*,\\s*");
    }

    /** The options the resolvers read: the functions the provider evaluates itself. */
    public QueryOptions options() {
        String[] functions = list("SimpleFunctions");
        // A missing SimpleFunctions entry becomes an empty array, so QueryOptions is never handed
        // null.
        return new QueryOptions(functions == null ? new String[0] : functions);
    }
}
