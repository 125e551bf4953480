/*
 * Runs the Launcher two ways: as a child JVM whose merged output is read until both the listening
 * line and the warm-up line appear, and in-process with port 7000 already held, expecting its
 * BindException to reach the caller.
 */
package zenmeto;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class LauncherTest {
    @Test
    void startsServerAndWarmsUpOnceItListens() throws Exception {
        // The child reuses this JVM's executable and classpath, so it loads the same classes as
        // the test.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), "zenmeto.Launcher", "--bind", "127.0.0.1")
            .redirectErrorStream(true).start();
        try {
            // Under the Launcher's 30 s ceiling, so a wait that never finds the listener fails.
            assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
                BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
                boolean listening = false, warm = false;
                // The two lines may come in either order; a null line means the child's output has
                // closed.
                for (String line; (line = out.readLine()) != null; ) {
                    listening |= line.contains("listening on 127.0.0.1:7000");
                    warm |= line.startsWith("crypto warm-up done in");
                    if (listening && warm) return;
                }
                throw new AssertionError("the launcher ended before the warm-up was done");
            });
        } finally {
            // Waiting after destroy keeps the child from still holding port 7000 when the test
            // returns.
            p.destroy();
            p.waitFor();
        }
    }

    @Test
    void passesTheServersOwnExceptionOn() throws Exception {
        // Holding the same address and port makes the Launcher's own bind fail.
        try (ServerSocket taken = new ServerSocket()) {
            taken.bind(new InetSocketAddress("127.0.0.1", 7000));
            assertThrows(BindException.class,
                () -> Launcher.main(new String[] {"--bind", "127.0.0.1"}));
        }
    }
}
