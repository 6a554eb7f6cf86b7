package system;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Runs command lines, such as a property query, and reads what they print. */
public final class SystemProperties {
    private SystemProperties() {
    }

    /** Starts the command line; throws where it cannot be started. */
    public static Process lookup(final String command) throws IOException {
        return new ProcessBuilder(command.trim().split("\\s+"))
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
    }

    /** What the command line prints, lines joined by "\n", or null where it cannot run or prints nothing. */
    public static String query(final String command) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(lookup(command).getInputStream(), StandardCharsets.UTF_8))) {
            final String output = String.join("\n", reader.lines().toArray(String[]::new));
            return output.isEmpty() ? null : output;
        } catch (IOException e) {
            return null;
        }
    }
}
