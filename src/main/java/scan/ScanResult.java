package scan;

/** What a scan found: each flag is true when nothing was found in its category. */
public class ScanResult {
    public final boolean noRoot;
    public final boolean noEmulator;
    public final boolean noHooks;

    public ScanResult(final boolean noRoot, final boolean noEmulator, final boolean noHooks) {
        this.noRoot = noRoot;
        this.noEmulator = noEmulator;
        this.noHooks = noHooks;
    }

    @Override
    public String toString() {
        return "ScanResult{noRoot=" + noRoot + ", noEmulator=" + noEmulator + ", noHooks=" + noHooks + "}";
    }
}
