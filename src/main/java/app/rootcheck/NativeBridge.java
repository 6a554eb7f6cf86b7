package app.rootcheck;

import android.os.Build;

import java.io.File;

/** The device scans that a native library would make, written in Java: none ships with the project. */
public final class NativeBridge {
    private NativeBridge() {
    }

    /** The packages whose APKs {@link #scan(String[])} inspects. */
    public static String[] packageNames() {
        return SuspectLists.packages;
    }

    /** Whether any of the given APK paths is present on disk. */
    public static boolean scan(final String[] paths) {
        for (final String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /** Whether the device is one of Android's emulators. */
    public static boolean isDetected() {
        return "goldfish".equals(Build.HARDWARE)
                || "ranchu".equals(Build.HARDWARE)
                || Build.FINGERPRINT.startsWith("generic");
    }
}
