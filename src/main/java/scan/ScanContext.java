/*
 * Holds the scan level in a Settings object built once in the constructor and returned by
 * getSettings; the level stays as given, null included.
 */
package scan;

public class ScanContext {
    private final Settings settings;

    /** @param level the scan level, or null for none */
    public ScanContext(final Integer level) {
        this.settings = new Settings(level);
    }

    public Settings getSettings() {
        return settings;
    }

    public static class Settings {
        private final Integer level;

        Settings(final Integer level) {
            this.level = level;
        }

        public Integer getLevel() {
            return level;
        }
    }
}
