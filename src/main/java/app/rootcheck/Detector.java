package app.rootcheck;

import android.content.Context;

import config.Config;
import options.ScanOptions;
import scan.ScanContext;
import scan.ScanResult;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Base of a detector: it runs its checks in {@link #check(Context)}, keeps each finding and
 * warning in the order they are reported, and leaves a {@link ScanResult} for its caller.
 */
public abstract class Detector {
    private final List<String> findings = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();
    private ScanResult result;

    protected Detector(final Config config, final ScanOptions options, final ScanContext context) {
    }

    public abstract boolean isActive();

    public abstract void check(Context context);

    protected final void report(final String label, final String detail) {
        findings.add(label + ": " + detail);
    }

    protected final void reportWarning(final String label, final String detail) {
        warnings.add(label + ": " + detail);
    }

    /** Runs the checks; an exception they throw is kept as a warning, and null is returned. */
    protected final ScanResult runGuarded(final Supplier<ScanResult> checks) {
        try {
            return checks.get();
        } catch (RuntimeException e) {
            reportWarning(e.getClass().getSimpleName(), String.valueOf(e.getMessage()));
            return null;
        }
    }

    protected final void setResult(final ScanResult result) {
        this.result = result;
    }

    /** The result of the last check, or null where none was made or the checks threw. */
    public final ScanResult getResult() {
        return result;
    }

    public final List<String> getFindings() {
        return findings;
    }

    public final List<String> getWarnings() {
        return warnings;
    }
}
