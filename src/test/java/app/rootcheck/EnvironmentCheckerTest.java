/*
 * Tests EnvironmentChecker under Robolectric by faking the device: Build fields through
 * ShadowBuild, packages, processes and usage stats through service shadows, files in a temporary
 * folder, and commands as shell scripts in BIN. Tests replace SuspectLists' arrays, write scripts
 * and set the PATH variable in the JVM's environment; restore undoes all three after each test, so
 * no test sees another's state. Hidden names appear as the hex text the checker compares against.
 */
package app.rootcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import config.Config;
import options.ScanOptions;
import scan.ScanContext;
import scan.ScanResult;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentCheckerTest {
    // Hidden names, as the checker reads them (their own hex through the StringCodec stand-in).
    private static final String PATH_VARIABLE = "12413696";
    /**
     * Detail a non-verbose checker puts in its warning for an emulator package match, in place of
     * the package name.
     */
    private static final String HIDDEN = "367217BB";
    private static final File BIN = new File("target/test-bin"); // first on the tests' PATH (pom.xml)
    /**
     * The arrays SuspectLists holds at class load, kept for restore; this works because tests
     * assign new arrays instead of editing these.
     */
    private static final String[][] LISTS = {SuspectLists.paths, SuspectLists.directories,
            SuspectLists.fileNames, SuspectLists.writablePaths, SuspectLists.commandPrefixes};

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Grows across present calls in one test, because setProcesses replaces the whole list; a
     * second package keeps the first running.
     */
    private final List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
    /**
     * Answers the checker's service lookups: the two hex names map to the activity and usage stats
     * services, and any other name gets null.
     */
    private final Context context = new ContextWrapper(app) {
        @Override
        public Object getSystemService(final String name) {
            if (name.equals("236316B75732D7A8")) {
                return app.getSystemService(Context.ACTIVITY_SERVICE);
            }
            return name.equals("377303B94428D7B0B5D7") ? app.getSystemService(Context.USAGE_STATS_SERVICE) : null;
        }
    };

    @After
    public void restore() throws Exception {
        // Removing the variable keeps the throwing-check test valid in any order, since it needs
        // the variable unset.
        environment().remove(PATH_VARIABLE);
        // listFiles gives null before BIN exists, so the loop then runs over an empty array.
        final File[] commands = BIN.listFiles();
        for (final File command : commands == null ? new File[0] : commands) {
            command.delete();
        }
        SuspectLists.paths = LISTS[0];
        SuspectLists.directories = LISTS[1];
        SuspectLists.fileNames = LISTS[2];
        SuspectLists.writablePaths = LISTS[3];
        SuspectLists.commandPrefixes = LISTS[4];
    }

    /**
     * A check throws partway at level 2; runGuarded turns it into one warning while the finding
     * made before it stays.
     */
    @Test
    public void throwingCheckEndsInTheGuardWithTheFindingsBeforeIt() {
        // These tags make the tag check report a finding whose detail is the whole tags string, as
        // Detector.report joins label and detail.
        ShadowBuild.setTags("release-keys,366511AA0C30C6A8B2");
        final EnvironmentChecker checker = checker(2, false);
        assertTrue(checker.isActive());

        checker.check(app); // checkPathEnvironment throws: the variable is not set

        assertNull(checker.getResult());
        assertEquals(List.of("2372078A4428D79AA4DD697DAAAFF32B5484: release-keys,366511AA0C30C6A8B2"),
                checker.getFindings());
        assertEquals(1, checker.getWarnings().size());
        // reportWarning labels the warning with the exception's simple class name.
        assertTrue(checker.getWarnings().get(0).startsWith("NullPointerException"));
    }

    /**
     * A full check per level with an emulator build and a script on PATH; the command finding must
     * appear only at levels 2 and 3.
     */
    @Test
    public void scanLeavesResultAndOnlyLevelsTwoAndThreeAddTheCommandCheck() throws Exception {
        // This script prints nothing, yet commandFinding below expects the command check to report
        // it.
        command("3175", "");
        environment().put(PATH_VARIABLE, "target/no-such-dir78" + BIN.getPath());
        // ranchu is one of NativeBridge.isDetected's hardware names, so noEmulator must come out
        // false.
        ShadowBuild.setHardware("ranchu");
        final String commandFinding = "21610C9B593EC0A4B5C15957A9A3F02955: 3175";
        // null and 4 check that a missing or out-of-range level skips the command check and still
        // leaves a result.
        for (final Integer level : new Integer[]{null, 1, 2, 3, 4}) {
            final EnvironmentChecker checker = checker(level, false);
            checker.check(app);

            final ScanResult result = checker.getResult();
            assertFalse(result.noRoot);
            assertFalse(result.noEmulator);
            assertTrue(result.noHooks);
            assertTrue(checker.getFindings().contains("2B7331AB6E35F3B0B5CC: " + BIN.getPath()));
            // The message names the level for a failure; the null test comes first so unboxing
            // never sees null.
            assertEquals("level " + level, level != null && (level == 2 || level == 3),
                    checker.getFindings().contains(commandFinding));
            assertTrue(checker.getWarnings().isEmpty());
        }
    }

    @Test
    public void packageChecksMatchEmulatorsOnlyWhenAskedAndHooksAlways() {
        final List<Check> checks = List.of(
                (checker, emulator) -> checker.checkInstalledPackages(context, emulator),
                (checker, emulator) -> checker.checkRunningProcesses(context, emulator),
                (checker, emulator) -> checker.checkUsageStats(context, emulator));
        // com.bluestacks is in SuspectLists.emulatorPackages; present makes it installed, running
        // and used.
        present("com.bluestacks");
        for (final Check check : checks) {
            // One checker runs twice, so its single warning comes from the true run; a non-verbose
            // emulator match is a warning with HIDDEN, not a finding.
            final EnvironmentChecker quiet = checker(null, false);
            assertFalse(check.run(quiet, false));
            assertTrue(check.run(quiet, true));
            assertTrue(quiet.getFindings().isEmpty());
            assertEquals(1, quiet.getWarnings().size());
            assertTrue(quiet.getWarnings().get(0).endsWith(": " + HIDDEN));
        }

        // com.bluestacks stays present, so exactly one finding means the false flag leaves it out
        // while the hook package is always reported.
        present("com.topjohnwu.magisk");
        for (final Check check : checks) {
            final EnvironmentChecker verbose = checker(null, true);
            assertTrue(check.run(verbose, false));
            assertEquals(1, verbose.getFindings().size());
            assertTrue(verbose.getFindings().get(0).endsWith(": com.topjohnwu.magisk"));
        }
    }

    /**
     * Both apps share layout, permissions and launcher entry and differ only in size: 41 KiB
     * (41984 bytes) fails, 40 KiB (40960 bytes) passes.
     */
    @Test
    public void suspiciousAppNeedsEveryRule() throws IOException {
        final EnvironmentChecker checker = checker(null, true);
        launcherApp("app.tooBig", 41);
        assertFalse(checker.checkSuspiciousApps(app.getPackageManager()));

        // app.tooBig stays installed, so the single finding shows it is still rejected.
        launcherApp("app.match", 40);
        assertTrue(checker.checkSuspiciousApps(app.getPackageManager()));
        assertEquals(List.of("2A611193403CCAA2AAF76E4DA6: app.match"), checker.getFindings());
    }

    @Test
    public void fileChecksFindWhatTheListsName() throws IOException {
        final File su = new File(tmp.getRoot(), "su");
        SuspectLists.paths = new String[]{su.getPath()};
        // Directories end in "/" like SuspectLists' own; the temp folder plus "su" gives exactly
        // su.getPath(), as the findings below require.
        SuspectLists.directories = new String[]{"/no-such-dir/", tmp.getRoot().getPath() + "/"};
        SuspectLists.fileNames = new String[]{"busybox", "su"};
        SuspectLists.writablePaths = new String[]{su.getPath()};
        final EnvironmentChecker checker = checker(null, true);
        // Non-short-circuit | runs all three checks, so each must be false while su is missing.
        assertFalse(checker.checkFilePaths() | checker.checkSuffixes() | checker.checkWritablePaths());

        su.createNewFile();
        // & likewise runs all three, so each must now find su.
        assertTrue(checker.checkFilePaths() & checker.checkSuffixes() & checker.checkWritablePaths());
        for (final String finding : checker.getFindings()) {
            assertTrue(finding.endsWith(": " + su.getPath()));
        }

        // A relative path, so the marker lands in the working directory; checkMissingFile is true
        // only while it is absent.
        final File marker = new File("6D6516BD0E28C6B2B4D6734CBDE1FE335083A76E0CE086238601");
        assertTrue(checker.checkMissingFile());
        marker.createNewFile();
        // finally removes the marker even if the assertion fails, so later runs start without it.
        try {
            assertFalse(checker.checkMissingFile());
        } finally {
            marker.delete();
        }
    }

    @Test
    public void commandChecksReadWhatTheCommandsPrint() throws IOException {
        final EnvironmentChecker checker = checker(null, false);
        // No scripts exist yet, so both checks must find nothing.
        assertFalse(checker.checkResolvable("3175"));
        assertFalse(checker.checkSystemProperties(false));
        command("3175", "");
        // True although the script prints nothing, so output is not required for this check.
        assertTrue(checker.checkResolvable("3175"));

        // Two property lines; the second holds a package from SuspectLists.packages.
        command("327342F360", "init.svc.x=running\nx=com.topjohnwu.magisk");
        assertTrue(checker.checkSystemProperties(false));
        final EnvironmentChecker verbose = checker(null, true);
        assertTrue(verbose.checkSystemProperties(false));
        // Index 1 because checkResolvable's finding came first; a non-verbose finding names only
        // the command.
        assertTrue(checker.getFindings().get(1).endsWith(": 327342F360"));
        // A verbose finding adds hex text and the matching value after the command name.
        assertTrue(verbose.getFindings().get(0).endsWith(": 327342F36062com.topjohnwu.magisk"));

        // Equality is exact, the other property check trims.
        command("256516AE5334D3F1" + "41", " 73 ");
        command("256516AE5334D3F1B3CB345CA1ACE4205681A0701D", " 73 ");
        // The script's name is the hex prefix plus the "41" argument; its output " 73 " does not
        // equal "73".
        assertFalse(checker.checkPropertyEquals("41", "73"));
        assertTrue(checker.checkPropertyEquals("41", " 73 "));
        assertTrue(checker.checkPropertyTrimmed());

        // Any output counts, and none does not.
        SuspectLists.commandPrefixes = new String[]{"silent", "loud"};
        // Each command name is the prefix, hex text, then the name; the silent one prints nothing.
        command("silent623175", "");
        assertFalse(checker.checkPathSuffix("3175"));
        // The second prefix's output turns the check true while the first stays silent.
        command("loud623175", "x");
        assertTrue(checker.checkPathSuffix("3175"));
    }

    @Test
    public void nativeChecksSeeSuspectApksAndEmulatorBuilds() throws IOException {
        // Not created yet, so the installed package's sourceDir points at a missing file.
        final File apk = new File(tmp.getRoot(), "magisk.apk");
        shadowOf(app.getPackageManager()).installPackage(packageInfo("com.topjohnwu.magisk", apk));
        final EnvironmentChecker checker = checker(null, false);
        // False until the APK exists, in line with the existence test in NativeBridge.scan.
        assertFalse(checker.checkSourceDirs(app));
        apk.createNewFile();
        assertTrue(checker.checkSourceDirs(app));

        // The default build must not look like an emulator; goldfish is a hardware name
        // NativeBridge.isDetected accepts.
        assertFalse(checker.checkEmulator());
        ShadowBuild.setHardware("goldfish");
        assertTrue(checker.checkEmulator());
    }

    private interface Check {
        boolean run(EnvironmentChecker checker, boolean includeEmulator);
    }

    private static EnvironmentChecker checker(final Integer level, final boolean verbose) {
        return new EnvironmentChecker(new Config(verbose), new ScanOptions(), new ScanContext(level));
    }

    /** Installs the package, and shows it as running and used. */
    private void present(final String packageName) {
        // The APK path is a relative file named after the package, never created.
        shadowOf(app.getPackageManager()).installPackage(packageInfo(packageName, new File(packageName)));
        final ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = packageName;
        processes.add(process);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
        // A daily usage record from a minute ago to a second ago.
        final long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().setPackageName(packageName)
                        .setFirstTimeStamp(now - 60_000).setLastTimeStamp(now - 1_000).build());
    }

    private static PackageInfo packageInfo(final String packageName, final File apk) {
        final PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        return info;
    }

    /** A launcher app with the component layout and permissions the check asks for, and an APK of the given size. */
    private void launcherApp(final String packageName, final int apkKib) throws IOException {
        // newFile fails if the name already exists, so each package name is used once per test.
        final File apk = tmp.newFile(packageName + ".apk");
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            // setLength sizes the file without writing data: 40 gives 40960 bytes.
            file.setLength(apkKib * 1024L);
        }
        final PackageInfo info = packageInfo(packageName, apk);
        info.activities = new ActivityInfo[]{component(new ActivityInfo(), packageName, "A"), component(new ActivityInfo(), packageName, "B")};
        info.services = new ServiceInfo[]{component(new ServiceInfo(), packageName, "S"), component(new ServiceInfo(), packageName, "T")};
        info.receivers = new ActivityInfo[]{component(new ActivityInfo(), packageName, "R")};
        info.providers = new ProviderInfo[]{component(new ProviderInfo(), packageName, "P")};
        info.requestedPermissions = new String[]{
                "236E06AC4E32C7FFB1C16855ADBDE22E5E8EEC5536C7ED0BA13402",
                "236E06AC4E32C7FFB1C16855ADBDE22E5E8EEC5A37C1ED1EBD3E0375CE6269C010562B9D64",
                "236E06AC4E32C7FFB1C16855ADBDE22E5E8EEC492BD6F71BA63E1B7EDE6F73C6",
                "236E06AC4E32C7FFB1C16855ADBDE22E5E8EEC4D2DD6FA00B0301A77D56D7BC60941259B72",
                "236E06AC4E32C7FFB1C16855ADBDE22E5E8EEC5D3BD0ED0ABC2E187EDE6A75D7095F318A600FE6",
                "236E06AC4E32C7FFB1C16855ADBDE22E5E8EEC5431D7ED06A0271369C67C63DA15492C9A6E0CF0",
                "236E06AC4E32C7FFB1C16855ADBDE22E5E8EEC492BD6F71FA63F117ED86D68CC0C54",
                "236E06AC4E32C7FFB1C16855ADBDE22E5E8EEC4928D7E90DAA2E067AC9767BC207533D89680FEB9E94F0456D978BC31870A3965537DD",
                "236E06AC4E32C7FFB1C16855ADBDE22E5E8EEC4E3DC2FD1CBC250972C46E6EC40E4C3D8E6018E89086E149"};
        shadowOf(app.getPackageManager()).installPackage(info);
        final ResolveInfo launcher = new ResolveInfo();
        // The first activity answers the hex intent action, listing the app as a launcher app.
        launcher.activityInfo = info.activities[0];
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("236E06AC4E32C7FFA8CA6E5DAABABF265294AB7316BDE518A63F"), launcher);
    }

    private static <T extends android.content.pm.ComponentInfo> T component(final T info, final String packageName, final String name) {
        info.packageName = packageName;
        info.name = packageName + "." + name;
        return info;
    }

    /** A command on the tests' PATH that prints the given text. */
    private static void command(final String name, final String output) throws IOException {
        BIN.mkdirs();
        final File script = new File(BIN, name);
        // printf '%s' adds no newline, so an empty output stays empty.
        Files.writeString(script.toPath(), "#!/bin/sh\nprintf '%s' '" + output + "'\n");
        script.setExecutable(true);
    }

    /** The JVM's environment, which a test may change (java.util is opened in pom.xml). */
    @SuppressWarnings("unchecked")
    private static Map<String, String> environment() throws ReflectiveOperationException {
        // System.getenv returns an unmodifiable view; its field m is the map behind it, so put and
        // remove on it change what System.getenv returns in this JVM.
        final Map<String, String> environment = System.getenv();
        final Field backing = environment.getClass().getDeclaredField("m");
        backing.setAccessible(true);
        return (Map<String, String>) backing.get(environment);
    }
}
