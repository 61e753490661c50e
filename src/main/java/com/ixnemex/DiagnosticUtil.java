/*
 * Builds a diagnostic bundle under the diagnostic-logs folder of the current directory whenever a
 * JsonObject arrives on the local event-bus address "smit". The handler first looks up a process
 * id with a shell pipeline. It then starts a set of tasks: thread and heap dumps (only if the id
 * was found), disk usage, recent log files plus err.log, and engine-stats.json when that file
 * exists. Each task returns a future, and the reply is sent once all of them have finished, failed
 * or not. Outputs use fixed file names, so each run overwrites the files of the run before.
 */
package com.ixnemex;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.file.CopyOptions;
import io.vertx.core.json.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import static com.ixnemex.Bootstrap.getVerbose;
import static com.ixnemex.Bootstrap.vertx;
import static com.ixnemex.Constants.CURRENT_DIR;
import static com.ixnemex.Constants.PATH_SEPARATOR;

public class DiagnosticUtil extends AbstractVerticle {

    private static final String DIAGNOSTIC_LOGS = "diagnostic-logs";

    /**
     * Ends with the separator, so callers append a bare file name such as "threadDump" to build
     * the target path.
     */
    private static final String PATH = CURRENT_DIR + PATH_SEPARATOR + DIAGNOSTIC_LOGS + PATH_SEPARATOR;

    @Override
    public void start(Promise<Void> promise) throws Exception {
        // Registered before promise.complete(), so the verticle reports itself started only after
        // this consumer exists.
        vertx().eventBus().localConsumer("smit", message -> {
            JsonObject event = (JsonObject) message.body();

            // The folder must exist before any task runs, because both redirectOutput and copy
            // write into it without creating parent directories.
            if (!vertx().fileSystem().existsBlocking(CURRENT_DIR + PATH_SEPARATOR + DIAGNOSTIC_LOGS)) {
                vertx().fileSystem().mkdirsBlocking(CURRENT_DIR + PATH_SEPARATOR + DIAGNOSTIC_LOGS);
            }

            // If the lookup fails, only the two dumps that need a process id are skipped, and the
            // remaining tasks still run.
            getPid(event.getString("remote.event.processor.type")).onComplete(handler -> {
                var futures = new ArrayList<Future<Void>>();

                if (handler.succeeded()) {
                    futures.add(dumpHeapStats(handler.result()));
                    futures.add(dumpThreads(handler.result()));
                }

                futures.add(dumpDiskUtilization());

                futures.add(dumpLogs());

                // Wrapping the copy in a promise lets a missing engine-stats.json count as done
                // rather than as a failure.
                var engineStatsPromise = Promise.<Void>promise();

                futures.add(engineStatsPromise.future());

                vertx().fileSystem().exists(CURRENT_DIR + PATH_SEPARATOR + "events" + PATH_SEPARATOR + "engine-stats.json", asyncResult -> {
                    if (asyncResult.succeeded() && Boolean.TRUE.equals(asyncResult.result())) {
                        vertx().fileSystem().copy(CURRENT_DIR + PATH_SEPARATOR + "events" + PATH_SEPARATOR + "engine-stats.json", PATH + "engine-stats.json", new CopyOptions().setReplaceExisting(true), engineStatsPromise);
                    } else {
                        engineStatsPromise.complete();
                    }
                });

                // Future.join waits for every future to complete, even after one fails, so the
                // reply text is the same whatever the task outcomes were.
                Future.join(futures).onComplete(result -> message.reply("All Stats are collected Successfully..."));
            });
        });

        promise.complete();
    }

    /**
     * Runs jstack from the bundled jdk/bin against the pid, with stdout truncating and writing
     * PATH + "threadDump"; the calling thread blocks while it waits.
     */
    private Future<Void> dumpThreads(Long pid) {
        Promise<Void> promise = Promise.promise();

        try {
            var processBuilder = new ProcessBuilder(CURRENT_DIR + PATH_SEPARATOR + "jdk" + PATH_SEPARATOR + "bin" + PATH_SEPARATOR + "jstack", pid.toString());

            processBuilder.redirectOutput(new File(PATH + "threadDump"));

            var process = processBuilder.start();

            // true only means jstack exited within 5 seconds; its exit status is not checked, and
            // a timeout stops jstack and fails with the message "false".
            var exited = process.waitFor(5L, TimeUnit.SECONDS);

            if (exited) {

                promise.complete();

                if (getVerbose()) {
                    System.out.println("Thread dump collected...");
                }
            } else {
                // The process is destroyed so a stalled jstack does not keep running after the
                // future has failed.
                process.destroy();

                promise.fail(String.valueOf(exited));
            }
        } catch (Exception exception) {
            promise.fail(exception);
        }

        return promise.future();
    }

    /**
     * Same pattern as dumpThreads, but it runs jhsdb jmap --heap, writes to heapStatistics and
     * allows up to 20 seconds.
     */
    private Future<Void> dumpHeapStats(Long pid) {
        Promise<Void> promise = Promise.promise();

        try {
            var processBuilder = new ProcessBuilder(CURRENT_DIR + PATH_SEPARATOR + "jdk" + PATH_SEPARATOR + "bin" + PATH_SEPARATOR + "jhsdb", "jmap", "--heap", "--pid", pid.toString());

            processBuilder.redirectOutput(new File(PATH + "heapStatistics"));

            var process = processBuilder.start();

            var exited = process.waitFor(20L, TimeUnit.SECONDS);

            if (exited) {

                if (getVerbose()) {
                    System.out.println("Heap stats collected...");
                }
                promise.complete();
            } else {
                process.destroy();

                promise.fail(String.valueOf(exited));
            }
        } catch (Exception exception) {
            promise.fail(exception);
        }

        return promise.future();
    }

    // Get the process id
    private Future<Long> getPid(String bootstrapType) {

        // The pid is found by running the pipeline under bash and parsing its first output line; a
        // timeout, empty output or non-numeric text each fail the future.
        Promise<Long> promise = Promise.promise();

        // escape single quotes so the value cannot break out of the quoted shell argument
        var safeType = String.valueOf(bootstrapType).replace("'", "'\\''");

        // The bracket in "[m]" stops this grep from matching its own command line, and "$"
        // requires the type at the end of the line, so type "app" does not match "appx". grep -v
        // drops sh wrappers, and awk prints column 2, the pid.
        var command = "ps aux | grep '[m]otadata " + safeType + "$' | grep -v 'bin/sh' | awk '{print $2}'";

        if (getVerbose()) {
            System.out.println("Command to Fetch PID: " + command);
        }

        try {

            var processBuilder = new ProcessBuilder("bash", "-c", command);

            var process = processBuilder.start();

            var exited = process.waitFor(3, TimeUnit.SECONDS);

            if (exited) {

                try (var reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {

                    String line;

                    // Only the first line is used: output "1234\n5678" completes with 1234, while
                    // output "abc" throws NumberFormatException, which the catch below turns into
                    // a failure.
                    if ((line = reader.readLine()) != null) {

                        promise.complete(Long.parseLong(line.trim()));
                    } else {
                        promise.fail("Unable to read Process ID");
                    }
                } catch (Exception exception) {
                    promise.fail(exception);
                }
            } else {
                promise.fail("failed");
            }

        } catch (Exception exception) {
            promise.fail(exception);
        }

        return promise.future();
    }

    private Future<Void> dumpLogs() {
        Promise<Void> promise = Promise.promise();

        var fileSystem = vertx().fileSystem();

        // The pattern gives day, full month name, year and a two-digit hour. At 14:xx, currentHour
        // ends in " 14" and previousHour ends in " 13".
        var date = new Date();

        var format = new SimpleDateFormat("dd-MMMM-yyyy HH");

        var currentHour = format.format(date);

        // Subtracting 3,600,000 ms from the current time rather than from the hour field lets
        // previousHour roll back correctly across midnight and month ends.
        date.setTime(System.currentTimeMillis() - 1000 * 60 * 60);

        var previousHour = format.format(date);

        fileSystem.readDir(CURRENT_DIR + PATH_SEPARATOR + "logs", result -> {
            if (result.succeeded()) {
                var list = result.result();

                var futures = new ArrayList<Future<Void>>();

                // Each entry under logs gets its own promise. Entries that are not directories
                // fail their promise, and the join below ignores that.
                for (var dir : list) {

                    var future = Promise.<Void>promise();

                    futures.add(future.future());

                    fileSystem.props(dir, asyncResult -> {
                        if (asyncResult.succeeded() && asyncResult.result().isDirectory()) {
                            dumpLogs(dir, future, currentHour, previousHour);
                        } else {
                            future.fail(dir + " : is not Directory");
                        }
                    });
                }

                // promise completes once every subdirectory has settled, however many of them
                // failed.
                Future.join(futures).onComplete(asyncResult -> {

                    if (getVerbose()) {
                        System.out.println("Collected Logs of Last Two Hours...");
                    }

                    promise.complete();
                });
            } else {
                // When the logs directory cannot be read, the returned joined future fails as
                // well.
                promise.fail(result.cause());
            }
        });

        // The returned future also waits for this copy; a failure is only printed in verbose mode.
        var errorLogPromise = Promise.<Void>promise();

        if (fileSystem.existsBlocking(CURRENT_DIR + PATH_SEPARATOR + "err.log")) {
            fileSystem.copy(CURRENT_DIR + PATH_SEPARATOR + "err.log", PATH + "err.log", new CopyOptions().setReplaceExisting(true), copyResult -> {
                if (copyResult.failed() && getVerbose()) {
                    System.out.println(copyResult.cause().getMessage());
                }

                errorLogPromise.complete();
            });
        } else {
            errorLogPromise.complete();
        }

        // mapEmpty turns the joined result into a Future<Void> that completes after both the log
        // copy and the err.log copy have settled.
        return Future.join(promise.future(), errorLogPromise.future()).mapEmpty();
    }

    /**
     * Captures df -Th (human-readable sizes with filesystem type) into diskUtilization, waiting up
     * to 20 seconds.
     */
    private Future<Void> dumpDiskUtilization() {

        Promise<Void> promise = Promise.promise();

        try {
            var processBuilder = new ProcessBuilder("df", "-Th");

            processBuilder.redirectOutput(new File(PATH + "diskUtilization"));

            var process = processBuilder.start();

            var exited = process.waitFor(20L, TimeUnit.SECONDS);

            if (exited) {

                if (getVerbose()) {
                    System.out.println("Disk stats collected...");
                }
                promise.complete();
            } else {
                promise.fail(String.valueOf(exited));
            }
        } catch (Exception exception) {
            promise.fail(exception);
        }
        return promise.future();
    }

    private void dumpLogs(String folderPath, Promise<Void> promise, String currentHour, String previousHour) {

        // Mirrors the subdirectory by its last "/" segment, so ".../logs/app" is copied into PATH
        // + "logs/app".
        var destinationSubDir = PATH + "logs" + PATH_SEPARATOR + folderPath.substring(folderPath.lastIndexOf("/") + 1);

        vertx().fileSystem().mkdirs(destinationSubDir, result -> {
            if (result.succeeded()) {
                vertx().fileSystem().readDir(folderPath, asyncResult -> {
                    if (asyncResult.succeeded()) {

                        var futures = new ArrayList<Future<Void>>();

                        for (var file : asyncResult.result()) {

                            var future = Promise.<Void>promise();

                            futures.add(future.future());

                            var fileName = file.substring(file.lastIndexOf("/") + 1);

                            // Selection is a substring match on the two hour stamps, so files
                            // whose names lack a stamp in that exact format are never collected.
                            if (fileName.contains(previousHour) || fileName.contains(currentHour)) {
                                copyFile(file, destinationSubDir + "/" + fileName, future);
                            } else {
                                future.fail(fileName + "is not qualified for collection...");
                            }

                        }

                        // The caller's promise completes regardless of individual copy failures;
                        // only mkdirs or readDir errors fail it.
                        Future.join(futures).onComplete(handler -> promise.complete());
                    } else {
                        promise.fail(asyncResult.cause());
                    }
                });
            } else {
                promise.fail(result.cause());
            }
        });

    }

    /**
     * Adapts the copy callback to the promise, passing on the failure cause unchanged.
     */
    private void copyFile(String source, String destination, Promise<Void> promise) {
        vertx().fileSystem().copy(source, destination, new CopyOptions().setReplaceExisting(true), result -> {
            if (result.failed()) {
                promise.fail(result.cause());
            } else {
                promise.complete();
            }
        });
    }
}
