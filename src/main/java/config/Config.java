package config;

public class Config {
    private final boolean verbose;

    public Config(final boolean verbose) {
        this.verbose = verbose;
    }

    /** Whether findings name what matched, rather than a fixed detail. */
    public boolean isVerbose() {
        return verbose;
    }
}
