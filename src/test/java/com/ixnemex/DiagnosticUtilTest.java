/*
 * Checks DiagnosticUtil end to end. A one-time setup builds a jdk link, dated log files, err.log
 * and an events folder in the working directory, then deploys the verticle on the shared Vert.x
 * instance. Each test sends a processor type on "smit" and inspects what lands under
 * diagnostic-logs. The tests share that output folder and the fixture tree, so one test clears the
 * output first and another puts the moved logs folder back in a finally block.
 */
package com.ixnemex;

import io.vertx.core.json.JsonObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static com.ixnemex.Bootstrap.vertx;
import static com.ixnemex.Constants.CURRENT_DIR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs in target/test-run (Surefire's working directory), where the fixtures are made.
 */
class DiagnosticUtilTest {

    private static final Path DIAGNOSTIC_LOGS = Path.of(CURRENT_DIR, "diagnostic-logs");

    /**
     * 3,600,000 ms fits in an int; the long type makes hoursAgo * HOUR in stamp a long product.
     */
    private static final long HOUR = 1000 * 60 * 60;

    private static final String REPLY = "All Stats are collected Successfully...";

    @BeforeAll
    static void makeFixturesAndDeploy() throws Exception {
        var currentDir = Path.of(CURRENT_DIR);

        // createSymbolicLink throws if jdk already exists from an earlier run, so the old link is
        // removed first.
        Files.deleteIfExists(currentDir.resolve("jdk"));

        Files.createSymbolicLink(currentDir.resolve("jdk"), Path.of(System.getProperty("java.home")));

        for (var folder : new String[]{"agent", "web"}) {
            Files.createDirectories(currentDir.resolve("logs").resolve(folder));

            // Only the 0 and 1 hour files are expected in the output, so the 3 hour file checks
            // that older logs are left out.
            for (var hoursAgo : new int[]{0, 1, 3}) {
                Files.writeString(currentDir.resolve("logs").resolve(folder).resolve(stamp(hoursAgo) + "-" + folder + ".log"), "log");
            }
        }

        // A plain file directly under logs, beside the two folders, which the listing checks never
        // expect to see copied.
        Files.writeString(currentDir.resolve("logs").resolve("plain.txt"), "plain");

        Files.writeString(currentDir.resolve("err.log"), "error");

        Files.createDirectories(currentDir.resolve("events"));

        Files.writeString(currentDir.resolve("events").resolve("engine-stats.json"), "{}");

        // Blocks for up to 10 seconds so no test sends a request before the verticle is listening
        // on "smit".
        vertx().deployVerticle(new DiagnosticUtil()).toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    @Test
    void collectsEverythingForRunningProcess() throws Exception {
        var process = new ProcessBuilder("bash", "../../stubs/diagnosed-process.sh", "agent").start();

        try {
            // Reading the first line waits until the script reports "started", so the process
            // exists before collection begins.
            assertEquals("started", new BufferedReader(new InputStreamReader(process.getInputStream())).readLine());

            assertEquals(REPLY, collect("agent"));

            assertTrue(Files.readString(DIAGNOSTIC_LOGS.resolve("threadDump")).contains("Full thread dump"));

            assertTrue(Files.exists(DIAGNOSTIC_LOGS.resolve("heapStatistics")));

            assertTrue(Files.exists(DIAGNOSTIC_LOGS.resolve("diskUtilization")));

            assertEquals("error", Files.readString(DIAGNOSTIC_LOGS.resolve("err.log")));

            assertEquals("{}", Files.readString(DIAGNOSTIC_LOGS.resolve("engine-stats.json")));

            assertLastTwoHoursCollected();
        } finally {
            // Destroying and then waiting keeps the child process from outliving the test, even
            // when an assertion fails.
            process.destroy();

            process.waitFor();
        }
    }

    @Test
    void collectsDiskAndLogsWithoutMatchingProcess() throws Exception {
        if (Files.exists(DIAGNOSTIC_LOGS)) {
            try (var paths = Files.walk(DIAGNOSTIC_LOGS)) {
                // Reverse order visits children before their parent directory, because File.delete
                // cannot remove a non-empty directory.
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }

        // This type matches no running process, so no thread dump or heap statistics are expected.
        assertEquals(REPLY, collect("no-such'type"));

        assertFalse(Files.exists(DIAGNOSTIC_LOGS.resolve("threadDump")));

        assertFalse(Files.exists(DIAGNOSTIC_LOGS.resolve("heapStatistics")));

        assertTrue(Files.exists(DIAGNOSTIC_LOGS.resolve("diskUtilization")));

        assertLastTwoHoursCollected();
    }

    @Test
    void repliesAfterCopiesWhenLogsFolderIsMissing() throws Exception {
        var currentDir = Path.of(CURRENT_DIR);

        // With no logs folder the log step settles at once, so a reply sent before the copies
        // finish shows up within a few requests.
        Files.move(currentDir.resolve("logs"), currentDir.resolve("logs-moved"));

        try {
            for (var request = 0; request < 20; request++) {
                // Removing the copies before each request means the reads below prove that this
                // request made them.
                Files.deleteIfExists(DIAGNOSTIC_LOGS.resolve("err.log"));

                Files.deleteIfExists(DIAGNOSTIC_LOGS.resolve("engine-stats.json"));

                assertEquals(REPLY, collect("no-such-type"));

                assertEquals("error", Files.readString(DIAGNOSTIC_LOGS.resolve("err.log")));

                assertEquals("{}", Files.readString(DIAGNOSTIC_LOGS.resolve("engine-stats.json")));
            }
        } finally {
            Files.move(currentDir.resolve("logs-moved"), currentDir.resolve("logs"));
        }
    }

    private static String collect(String type) throws Exception {
        var event = new JsonObject().put("remote.event.processor.type", type);

        // The reply body is cast to String; after 60 seconds get throws instead of hanging the
        // test.
        return (String) vertx().eventBus().request("smit", event).toCompletionStage().toCompletableFuture().get(60, TimeUnit.SECONDS).body();
    }

    private static void assertLastTwoHoursCollected() throws Exception {
        for (var folder : new String[]{"agent", "web"}) {
            try (Stream<Path> files = Files.list(DIAGNOSTIC_LOGS.resolve("logs").resolve(folder))) {
                assertEquals(Stream.of(0, 1).map(hoursAgo -> stamp(hoursAgo) + "-" + folder + ".log").sorted().toList(),
                        files.map(file -> file.getFileName().toString()).sorted().toList());
            }
        }
    }

    private static String stamp(int hoursAgo) {
        // The pattern gives two-digit day, full month name, year and 24-hour hour in the default
        // locale and time zone, so files match the hour they were made in.
        return new SimpleDateFormat("dd-MMMM-yyyy HH").format(new Date(System.currentTimeMillis() - hoursAgo * HOUR));
    }
}
