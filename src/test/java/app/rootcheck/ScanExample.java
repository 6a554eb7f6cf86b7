package app.rootcheck;

import config.Config;
import options.ScanOptions;
import scan.ScanContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The example: a caller's scan of the device it runs on. Run it with `mvn -B test -Dtest=ScanExample`. */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {
    @Test
    public void scan() {
        final EnvironmentChecker checker = new EnvironmentChecker(new Config(true), new ScanOptions(), new ScanContext(2));
        if (checker.isActive()) {
            checker.check(RuntimeEnvironment.getApplication());
        }
        System.out.println("result:   " + checker.getResult());
        System.out.println("findings: " + checker.getFindings());
        System.out.println("warnings: " + checker.getWarnings());
    }
}
