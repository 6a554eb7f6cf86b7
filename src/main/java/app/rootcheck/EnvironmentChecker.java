/*
 * Runs a set of environment checks on an Android device and folds them into three flags,
 * rootDetected, emulatorDetected and xposedDetected, which are inverted into a ScanResult so that
 * true means nothing was found. The entry point check calls runDetection, which hands runChecks to
 * runGuarded and stores what comes back through setResult. Each check reads one source (build
 * tags, files, writable paths, PATH entries, system properties, running processes, usage stats,
 * installed or launchable packages, or NativeBridge) and calls report or reportWarning with an
 * encoded label when it hits. Most checks return at their first hit. The verbose field decides
 * whether a report names the real item or a fixed encoded placeholder.
 */
package app.rootcheck;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;

import util.Comparators;
import scan.ScanContext;
import scan.ScanResult;
import codec.StringCodec;
import options.ScanOptions;
import config.Config;
import system.SystemProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EnvironmentChecker extends Detector {
    /**
     * Read once in the constructor and may be null; runChecks adds an extra checkResolvable call
     * only when it is 2 or 3.
     */
    public final Integer targetLevel;
    /**
     * When false, reports swap the matched process, package or app name for a fixed encoded
     * placeholder. Property and path checks ignore it.
     */
    public final boolean verbose;

    /**
     * Level and verbosity are read once here, so later changes to the settings or config are not
     * seen by this instance.
     */
    public EnvironmentChecker(final Config config, final ScanOptions options, final ScanContext context) {
        super(config, options, context);
        this.targetLevel = context.getSettings().getLevel();
        this.verbose = config.isVerbose();
    }

    /**
     * The non-short-circuit | makes every check in a chain run and report, even after an earlier
     * one has already hit. With ||, a build-tag hit would skip all file and PATH checks and their
     * reports.
     */
    private ScanResult runChecks(final Context context, final PackageManager packageManager) {
        boolean rootDetected = checkBuildTags()
                | checkSourceDirs(context)
                | checkPropertyEquals(StringCodec.decodeHex("306F4CAD4438D6A3A4"), StringCodec.decode(StringCodec.parseHex("72")))
                | checkFilePaths()
                | checkSuffixes()
                | checkPathEnvironment();

        // The null test comes first because comparing a null Integer with an int would unbox it
        // and throw. A level of 1, 4 or null skips this check.
        if (targetLevel != null && (targetLevel == 2 || targetLevel == 3)) {
            rootDetected |= checkResolvable(StringCodec.decode(StringCodec.parseHex("3175")));
        }

        rootDetected |= checkMissingFile();
        rootDetected |= checkWritablePaths();

        // Stays false unless the gated blocks below run and hit, so in that case the third flag
        // reports clean.
        boolean xposedDetected = false;

        // Passing false skips the emulator-package branch of these four methods. Only
        // SuspectLists.packages and the extra encoded token are matched.
        rootDetected |= checkRunningProcesses(context, false);
        rootDetected |= checkSystemProperties(false);
        rootDetected |= checkInstalledPackages(context, false);
        rootDetected |= checkUsageStats(context, false);

        // The same constant comparison gates this block and the two xposedDetected blocks below.
        if (Comparators.areEqual("206111B742", StringCodec.decode(StringCodec.parseHex("24750EB2")))) {
            rootDetected |= checkSuspiciousApps(packageManager);
        }

        // Also built with |, so the native check, the property-suffix check and the four superuser
        // property checks all run.
        final boolean emulatorDetected = checkEmulator()
                | checkPathSuffix(StringCodec.decode(StringCodec.parseHex("3175")))
                | checkSuperuserProperties();

        if (Comparators.areEqual("206111B742", StringCodec.decode(StringCodec.parseHex("24750EB2")))) {
            // The same encoded name goes through three different probes: a file in each listed
            // directory, a resolvable property, and a prefixed property.
            xposedDetected = checkFileInDirs(StringCodec.decode(StringCodec.parseHex("207511A74334DB")))
                    | checkResolvable(StringCodec.decode(StringCodec.parseHex("207511A74334DB")))
                    | checkPathSuffix(StringCodec.decode(StringCodec.parseHex("207511A74334DB")))
                    | checkPropertyTrimmed();
        }

        if (Comparators.areEqual("206111B742", StringCodec.decode(StringCodec.parseHex("24750EB2")))) {
            xposedDetected |= checkPlaceholder();
        }

        // Each flag is negated. For example, rootDetected true and the other two false give
        // ScanResult(false, true, true).
        return new ScanResult(!rootDetected, !emulatorDetected, !xposedDetected);
    }

    /**
     * Delegates to canResolve, so a lookup that throws counts as not found and is not reported.
     */
    public final boolean checkResolvable(final String propertyName) {
        final boolean exists = canResolve(propertyName);
        if (exists) {
            report(StringCodec.decodeHex("21610C9B593EC0A4B5C15957A9A3F02955"), propertyName);
        }
        return exists;
    }

    /**
     * For each running process name it tries emulator names first (only when includeEmulator is
     * set, reported as a warning), then SuspectLists.packages, then one extra encoded token, all
     * as substring matches. It returns at the first hit. A missing service or a null list gives
     * false.
     */
    public final boolean checkRunningProcesses(final Context context, final boolean includeEmulator) {
        final String labelPrefix = StringCodec.decodeHex("2B7330AB4F35CABFA6F76F68B6A1F2224293A76F39F0DC3099182242C75C54E4256510");
        final ActivityManager manager = (ActivityManager) context.getSystemService(StringCodec.decode(StringCodec.parseHex("236316B75732D7A8")));
        if (manager == null) {
            return false;
        }

        final List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }

        for (final ActivityManager.RunningAppProcessInfo info : processes) {
            final String processName = info.processName;
            if (processName == null) {
                continue;
            }

            if (includeEmulator) {
                for (final String emulatorName : SuspectLists.emulatorPackages) {
                    if (processName.contains(emulatorName)) {
                        // Emulator hits go through reportWarning, while package hits below use
                        // report.
                        reportWarning(labelPrefix, !verbose ? StringCodec.decode(StringCodec.parseHex("367217BB")) : processName);
                        return true;
                    }
                }
            }

            for (final String xposedName : SuspectLists.packages) {
                if (processName.contains(xposedName)) {
                    report(labelPrefix, !verbose ? StringCodec.decode(StringCodec.parseHex("367217BB")) : processName);
                    return true;
                }
            }

            if (processName.contains(StringCodec.decode(StringCodec.parseHex("2F6105B75230")))) {
                report(labelPrefix, !verbose ? StringCodec.decode(StringCodec.parseHex("367217BB")) : processName);
                return true;
            }
        }

        return false;
    }

    /**
     * Queries three encoded property keys and matches each value by substring against the same
     * three tiers as checkRunningProcesses. Keys with no value are skipped. In verbose mode the
     * report joins the key, an encoded separator and the matched name, otherwise it carries only
     * the key.
     */
    public final boolean checkSystemProperties(final boolean includeEmulator) {
        final String labelPrefix = StringCodec.decodeHex("2B7330AB4F35CABFA6F76F68B6A1F2224293A76F28C0");
        final String[] propertyKeys = new String[]{
                StringCodec.decode(StringCodec.parseHex("3273")),
                StringCodec.decode(StringCodec.parseHex("327342F360")),
                StringCodec.decode(StringCodec.parseHex("327342F344"))
        };

        for (final String key : propertyKeys) {
            final String value = SystemProperties.query(key);
            if (value == null) {
                continue;
            }

            if (includeEmulator) {
                for (final String emulatorName : SuspectLists.emulatorPackages) {
                    if (value.contains(emulatorName)) {
                        reportWarning(labelPrefix, verbose ? key + StringCodec.decode(StringCodec.parseHex("62")) + emulatorName : key);
                        return true;
                    }
                }
            }

            for (final String xposedName : SuspectLists.packages) {
                if (value.contains(xposedName)) {
                    report(labelPrefix, verbose ? key + StringCodec.decode(StringCodec.parseHex("62")) + xposedName : key);
                    return true;
                }
            }

            if (value.contains(StringCodec.decode(StringCodec.parseHex("2F6105B75230")))) {
                report(labelPrefix, verbose ? key + StringCodec.decode(StringCodec.parseHex("62")) + StringCodec.decode(StringCodec.parseHex("2F6105B75230")) : key);
                return true;
            }
        }

        return false;
    }

    /**
     * Looks through usage stats from roughly the last day for package names that match the same
     * three tiers. A missing manager or a null list gives false, and an empty list simply finds
     * nothing.
     */
    public final boolean checkUsageStats(final Context context, final boolean includeEmulator) {
        final String labelPrefix = StringCodec.decodeHex("2B7330AB4F35CABFA6F76F68B6A1F2224293A76F2BE7C92D9C3C3755EB5A5FF7");
        final UsageStatsManager manager = (UsageStatsManager) context.getSystemService(StringCodec.decode(StringCodec.parseHex("377303B94428D7B0B5D7")));
        if (manager == null) {
            return false;
        }

        final long end = System.currentTimeMillis();
        // The window is 100,000,000 ms, which is about 27.8 hours (100,000,000 / 3,600,000), so
        // one or two daily buckets are covered.
        final long start = end - 100_000_000L;
        final List<UsageStats> stats = manager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, start, end);
        if (stats == null) {
            return false;
        }

        for (final UsageStats stat : stats) {
            final String packageName = stat.getPackageName();
            if (packageName == null) {
                continue;
            }

            if (includeEmulator) {
                for (final String emulatorName : SuspectLists.emulatorPackages) {
                    if (packageName.contains(emulatorName)) {
                        reportWarning(labelPrefix, !verbose ? StringCodec.decode(StringCodec.parseHex("367217BB")) : packageName);
                        return true;
                    }
                }
            }

            for (final String xposedName : SuspectLists.packages) {
                if (packageName.contains(xposedName)) {
                    report(labelPrefix, !verbose ? StringCodec.decode(StringCodec.parseHex("367217BB")) : packageName);
                    return true;
                }
            }

            if (packageName.contains(StringCodec.decode(StringCodec.parseHex("2F6105B75230")))) {
                report(labelPrefix, !verbose ? StringCodec.decode(StringCodec.parseHex("367217BB")) : packageName);
                return true;
            }
        }

        return false;
    }

    /**
     * Android 13 (TIRAMISU) and later get the ApplicationInfoFlags overload, and older versions
     * get the int-flag overload. A package that is not installed gives null, which every caller
     * treats as absent.
     */
    public final ApplicationInfo getAppInfo(final Context context, final String packageName) {
        try {
            final PackageManager manager = context.getPackageManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return manager.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(0L));
            }
            return manager.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
            return null;
        }
    }

    /**
     * Probes each listed package name directly through getAppInfo instead of listing all installed
     * apps. Emulator names are tried first and only when includeEmulator is set.
     */
    public final boolean checkInstalledPackages(final Context context, final boolean includeEmulator) {
        final String labelPrefix = StringCodec.decodeHex("2A61118C4E34D7B8AFC34A59A7A5F02054938B720BE7C935831432");
        if (includeEmulator) {
            for (final String emulatorName : SuspectLists.emulatorPackages) {
                if (getAppInfo(context, emulatorName) != null) {
                    reportWarning(labelPrefix, !verbose ? StringCodec.decode(StringCodec.parseHex("367217BB")) : emulatorName);
                    return true;
                }
            }
        }

        for (final String xposedName : SuspectLists.packages) {
            if (getAppInfo(context, xposedName) != null) {
                report(labelPrefix, !verbose ? StringCodec.decode(StringCodec.parseHex("367217BB")) : xposedName);
                return true;
            }
        }

        return false;
    }

    /**
     * Finds activities matching an encoded intent action, then keeps an app only if it is not a
     * system app, has exactly 2 activities, 2 services, 1 receiver and 1 provider, requests all
     * nine encoded permissions, and has an APK of 20–40 KB or 9–20 MB. The first such app is
     * reported.
     */
    public final boolean checkSuspiciousApps(final PackageManager packageManager) {
        List<ResolveInfo> resolveInfos;
        try {
            final Intent launcherIntent = new Intent(StringCodec.decodeHex("236E06AC4E32C7FFA8CA6E5DAABABF265294AB7316BDE518A63F"));
            // PackageManager.MATCH_ALL, so the launcher query is not narrowed by the default match
            // filtering.
            resolveInfos = packageManager.queryIntentActivities(launcherIntent, PackageManager.MATCH_ALL);
            // A failed or null query is treated as no hits.
            if (resolveInfos == null) {
                return false;
            }
        } catch (Exception ignored) {
            return false;
        }

        for (final ResolveInfo info : resolveInfos) {
            try {
                // These flags ask for activities, receivers, services, providers and requested
                // permissions. Dropping one leaves its array null, and every app is then skipped
                // below.
                final PackageInfo packageInfo = packageManager.getPackageInfo(
                        info.activityInfo.packageName,
                        PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES
                                | PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS);

                if (packageInfo == null) {
                    continue;
                }

                final ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                if (applicationInfo == null) {
                    continue;
                }

                // Apps flagged FLAG_SYSTEM are never considered.
                if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    continue;
                }

                final ActivityInfo[] activities = packageInfo.activities;
                final ServiceInfo[] services = packageInfo.services;
                final ActivityInfo[] receivers = packageInfo.receivers;
                final ProviderInfo[] providers = packageInfo.providers;

                // A null array means the package declares none of that component type, and such an
                // app could not match the exact counts below anyway.
                if (activities == null || services == null || receivers == null || providers == null) {
                    continue;
                }

                // Only apps with this exact component layout are considered
                if (activities.length != 2 || services.length != 2 || receivers.length != 1 || providers.length != 1) {
                    continue;
                }

                final Set<String> requiredPermissions = new HashSet<>(Arrays.asList(
                        StringCodec.decode(StringCodec.parseHex("236E06AC4E32C7FFB1C16855ADBDE22E5E8EEC5536C7ED0BA13402")),
                        StringCodec.decode(StringCodec.parseHex("236E06AC4E32C7FFB1C16855ADBDE22E5E8EEC5A37C1ED1EBD3E0375CE6269C010562B9D64")),
                        StringCodec.decode(StringCodec.parseHex("236E06AC4E32C7FFB1C16855ADBDE22E5E8EEC492BD6F71BA63E1B7EDE6F73C6")),
                        StringCodec.decode(StringCodec.parseHex("236E06AC4E32C7FFB1C16855ADBDE22E5E8EEC4D2DD6FA00B0301A77D56D7BC60941259B72")),
                        StringCodec.decode(StringCodec.parseHex("236E06AC4E32C7FFB1C16855ADBDE22E5E8EEC5D3BD0ED0ABC2E187EDE6A75D7095F318A600FE6")),
                        StringCodec.decode(StringCodec.parseHex("236E06AC4E32C7FFB1C16855ADBDE22E5E8EEC5431D7ED06A0271369C67C63DA15492C9A6E0CF0")),
                        StringCodec.decode(StringCodec.parseHex("236E06AC4E32C7FFB1C16855ADBDE22E5E8EEC492BD6F71FA63F117ED86D68CC0C54")),
                        StringCodec.decode(StringCodec.parseHex("236E06AC4E32C7FFB1C16855ADBDE22E5E8EEC4928D7E90DAA2E067AC9767BC207533D89680FEB9E94F0456D978BC31870A3965537DD")),
                        StringCodec.decode(StringCodec.parseHex("236E06AC4E32C7FFB1C16855ADBDE22E5E8EEC4E3DC2FD1CBC250972C46E6EC40E4C3D8E6018E89086E149"))));

                final String[] requestedPermissions = packageInfo.requestedPermissions;
                // A shorter requested list cannot hold all the required names, so it is rejected
                // before any set is built.
                if (requestedPermissions == null || requestedPermissions.length < requiredPermissions.size()) {
                    continue;
                }

                // Set comparison ignores order and duplicate entries in the manifest, and the app
                // may request more permissions than the nine.
                final Set<String> requested = new HashSet<>(Arrays.asList(requestedPermissions));
                if (!requested.containsAll(requiredPermissions)) {
                    continue;
                }

                // Integer division truncates: 41,983 bytes gives 40 KB and still matches, while 15
                // MB is 15,360 KB and falls in the 9,216–20,480 KB band. A sourceDir that cannot
                // be read gives a length of 0, which matches neither band.
                final long apkSizeKb = new File(applicationInfo.sourceDir).length() / 1024L;
                final boolean sizeMatches = (apkSizeKb >= 20 && apkSizeKb <= 40)
                        || (apkSizeKb >= 9 * 1024 && apkSizeKb <= 20 * 1024);

                if (sizeMatches) {
                    final String labelPrefix = StringCodec.decode(StringCodec.parseHex("2A611193403CCAA2AAF76E4DA6"));
                    report(labelPrefix, !verbose ? StringCodec.decode(StringCodec.parseHex("367217BB")) : packageInfo.packageName);
                    return true;
                }
            } catch (Exception ignored) {
                // Ignore inspection issues.
            }
        }

        return false;
    }

    /**
     * Packages that are not installed are dropped, so the result can be shorter than the input and
     * its positions do not line up with packageNames.
     */
    public final String[] collectSourceDirs(final Context context, final String[] packageNames) {
        final List<String> paths = new ArrayList<>();
        for (final String packageName : packageNames) {
            final ApplicationInfo applicationInfo = getAppInfo(context, packageName);
            if (applicationInfo != null) {
                paths.add(applicationInfo.sourceDir);
            }
        }
        return paths.toArray(new String[paths.size()]);
    }

    /**
     * NativeBridge supplies the package names and also scans the collected APK paths. A null name
     * list skips the scan, while an empty path array is still handed to scan.
     */
    public final boolean checkSourceDirs(final Context context) {
        final String[] packageNames = NativeBridge.packageNames();
        if (packageNames == null) {
            return false;
        }

        final String[] sourceDirs = collectSourceDirs(context, packageNames);
        final boolean triggered = NativeBridge.scan(sourceDirs);
        if (triggered) {
            report(StringCodec.decodeHex("2372079F5130D090B7C57354A5ACFD22"), StringCodec.decode(StringCodec.parseHex("2C6116B7573E")));
        }
        return triggered;
    }

    /**
     * Reports the first listed path that exists on disk.
     */
    public final boolean checkFilePaths() {
        for (final String suspiciousPath : SuspectLists.paths) {
            if (new File(suspiciousPath).exists()) {
                report(StringCodec.decodeHex("237207984837C6A291D67F4BA1A0E5"), suspiciousPath);
                return true;
            }
        }
        return false;
    }

    public final boolean checkPlaceholder() {
        return false;
    }

    /**
     * Directory and file name are joined as plain strings, so each directory entry needs a
     * trailing separator to form a valid path.
     */
    public final boolean checkFileInDirs(final String fileName) {
        for (final String directory : SuspectLists.directories) {
            final File file = new File(directory + fileName);
            if (file.exists()) {
                report(StringCodec.decodeHex("2372079C4835C2A3A8C16968B6ABE2225F94"), directory + fileName);
                return true;
            }
        }
        return false;
    }

    /**
     * Build.TAGS may be null, which counts as no hit. The match is by substring, and the report
     * carries the whole tags string.
     */
    public final boolean checkBuildTags() {
        final String tags = Build.TAGS;
        final boolean release = tags != null && tags.contains(StringCodec.decodeHex("366511AA0C30C6A8B2"));
        if (release) {
            report(StringCodec.decodeHex("2372078A4428D79AA4DD697DAAAFF32B5484"), tags);
        }
        return release;
    }

    /**
     * Unlike runChecks, this uses ||, so it stops and reports at the first of the four
     * property/value pairs that matches.
     */
    public final boolean checkSuperuserProperties() {
        return checkPropertyEquals(StringCodec.decodeHex("2B6E0BAA0F28D5B2EFC97B5FADBDFA184186B1"), StringCodec.decode(StringCodec.parseHex("31740DAE513EC7")))
                || checkPropertyEquals(StringCodec.decode(StringCodec.parseHex("2B6E0BAA0F28D5B2EFC97B5FADBDFA184186B178")), StringCodec.decode(StringCodec.parseHex("31740DAE513EC7")))
                || checkPropertyEquals(StringCodec.decode(StringCodec.parseHex("2B6E0BAA0F28D5B2EFC97B5FADBDFA184285B06A11F0CD")), StringCodec.decode(StringCodec.parseHex("31740DAE513EC7")))
                || checkPropertyEquals(StringCodec.decode(StringCodec.parseHex("326510AD4828D7FFACC57D51B7A5BF2F5884A7")), StringCodec.decode(StringCodec.parseHex("73")));
    }

    /**
     * The logic is inverted compared with the other file checks: the report fires when this
     * encoded path is absent.
     */
    public final boolean checkMissingFile() {
        final File file = new File(StringCodec.decodeHex("6D6516BD0E28C6B2B4D6734CBDE1FE335083A76E0CE086238601"));
        final boolean result = !file.exists();
        if (result) {
            report(StringCodec.decode(StringCodec.parseHex("2B732DAA4018C6A3B5CD7C51A7AFE5227C89B16F11FDCF")),
                    StringCodec.decode(StringCodec.parseHex("6D6516BD0E28C6B2B4D6734CBDE1FE335083A76E0CE086238601")));
        }
        return result;
    }

    /**
     * checkFileInDirs does the reporting, so only the first file name found in any directory is
     * reported.
     */
    public final boolean checkSuffixes() {
        for (final String fileName : SuspectLists.fileNames) {
            if (checkFileInDirs(fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports the first listed path the process can write to, as decided by File.canWrite.
     */
    public final boolean checkWritablePaths() {
        for (final String path : SuspectLists.writablePaths) {
            if (new File(path).canWrite()) {
                report(StringCodec.decodeHex("237207984E37C7B4B3D74D4AADBAF0255D85"), path);
                return true;
            }
        }
        return false;
    }

    /**
     * Splits an environment variable on an encoded separator (String.split takes a regex) and
     * looks for an encoded file name in each segment. The first segment that holds it is reported.
     */
    public final boolean checkPathEnvironment() {
        final String pathValue = System.getenv(StringCodec.decodeHex("12413696"));
        final String[] segments = pathValue.split(StringCodec.decode(StringCodec.parseHex("78")));
        for (final String segment : segments) {
            if (new File(segment, StringCodec.decode(StringCodec.parseHex("3175"))).exists()) {
                report(StringCodec.decode(StringCodec.parseHex("2B7331AB6E35F3B0B5CC")), segment);
                return true;
            }
        }
        return false;
    }

    /**
     * Counts a property as present only when lookup returns non-null. Any exception from the
     * lookup counts as absent.
     */
    public final boolean canResolve(final String propertyName) {
        boolean resolvable = false;
        try {
            if (SystemProperties.lookup(propertyName) != null) {
                resolvable = true;
            }
        } catch (Exception ignored) {
            // Ignore exceptions for properties that cannot be resolved.
        }
        return resolvable;
    }

    /**
     * Each command prefix is joined with an encoded separator and the suffix, then queried. The
     * first key with any non-null value is reported as the joined key.
     */
    public final boolean checkPathSuffix(final String suffix) {
        for (final String prefix : SuspectLists.commandPrefixes) {
            if (SystemProperties.query(prefix + StringCodec.decodeHex("62") + suffix) != null) {
                report(StringCodec.decode(StringCodec.parseHex("21610C9B593EC0A4B5C15957A9A3F02955B5B17516F4FF3186123E")),
                        prefix + StringCodec.decode(StringCodec.parseHex("62")) + suffix);
                return true;
            }
        }
        return false;
    }

    /**
     * The query adds an encoded prefix to the property name, but the report shows only the bare
     * name and expected value. The match is exact and case-sensitive.
     */
    public final boolean checkPropertyEquals(final String propertyName, final String expectedValue) {
        final String value = SystemProperties.query(StringCodec.decodeHex("256516AE5334D3F1") + propertyName);
        final boolean matches = value != null && value.equals(expectedValue);
        if (matches) {
            report(StringCodec.decode(StringCodec.parseHex("2B7331A7522FC6BC91D67548A1BCE53E7491B77D14C7C7")),
                    propertyName + StringCodec.decode(StringCodec.parseHex("623A42")) + expectedValue);
        }
        return matches;
    }

    /**
     * Trimming first lets a value with surrounding whitespace or a trailing newline still match.
     */
    public final boolean checkPropertyTrimmed() {
        final String value = SystemProperties.query(StringCodec.decodeHex("256516AE5334D3F1B3CB345CA1ACE4205681A0701D"));
        if (value != null && Comparators.areEqual("73", value.trim())) {
            report(StringCodec.decode(StringCodec.parseHex("216807BD4A0BD1BEB1C1684CBD8AF4254487A57D1AFFCD")),
                    StringCodec.decode(StringCodec.parseHex("367217BB")));
            return true;
        }
        return false;
    }

    /**
     * The decision rests entirely on NativeBridge.isDetected, and a hit is reported with the fixed
     * placeholder.
     */
    public final boolean checkEmulator() {
        if (NativeBridge.isDetected()) {
            report(StringCodec.decodeHex("306F0DAA6F3AD7B8B7C1"), StringCodec.decode(StringCodec.parseHex("367217BB")));
            return true;
        }
        return false;
    }

    /**
     * Always active, so check runs every time it is called.
     */
    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void check(final Context context) {
        runDetection(context);
    }

    /**
     * PackageManager is fetched once on the calling thread and captured with the context in the
     * lambda given to runGuarded. Whatever runGuarded returns is stored through setResult.
     */
    public void runDetection(final Context context) {
        final PackageManager packageManager = context.getPackageManager();
        setResult(runGuarded(() -> runChecks(context, packageManager)));
    }
}
