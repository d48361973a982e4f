/*
 * Provides one shared instance whose update check never finds anything and whose current version
 * comes from a JVM system property.
 */
package app.landadex.engine;

/**
 * Update checker that never reports an update.
 */
public final class UpdateChecker {

    public static final UpdateChecker INSTANCE = new UpdateChecker();

    private UpdateChecker() { }

    /**
     * Always returns {@code null}; no update check is performed.
     */
    public String check() {
        return null;
    }

    /**
     * Returns the version from the {@code landadex.version} system
     * property, or {@code "0"} if it is not set.
     */
    public String currentVersion() {
        // An unset property yields "0", so callers always get a non-null string.
        return System.getProperty("landadex.version", "0");
    }
}
