package app.rootcheck;

/** What the checks look for. The lists are data, and a caller may replace them. */
public final class SuspectLists {
    private SuspectLists() {
    }

    /** Packages of hooking frameworks and root managers. */
    public static String[] packages = {
            "de.robv.android.xposed.installer",
            "org.lsposed.manager",
            "com.topjohnwu.magisk",
            "eu.chainfire.supersu",
    };

    /** Packages of emulator apps. */
    public static String[] emulatorPackages = {
            "com.bluestacks",
            "com.bignox.app",
            "com.genymotion",
            "com.microvirt",
    };

    /** Files whose presence marks a rooted device. */
    public static String[] paths = {
            "/system/app/Superuser.apk",
            "/system/xbin/daemonsu",
            "/sbin/magisk",
    };

    /** Directories where root binaries are found, each ending in "/". */
    public static String[] directories = {
            "/sbin/",
            "/system/bin/",
            "/system/xbin/",
            "/data/local/bin/",
            "/data/local/xbin/",
    };

    /** Names of root binaries, looked for in {@link #directories}. */
    public static String[] fileNames = {
            "su",
            "busybox",
            "magisk",
    };

    /** System paths that must not be writable. */
    public static String[] writablePaths = {
            "/system",
            "/system/bin",
            "/system/xbin",
            "/vendor",
    };

    /** Commands run with a name after them; any output counts as found. */
    public static String[] commandPrefixes = {
            "which",
    };
}
