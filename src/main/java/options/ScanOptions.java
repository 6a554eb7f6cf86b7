package options;

/** Options of a scan; the detectors read none yet. */
public class ScanOptions {
}
