/*
 * Starts a Java program as a child process under setpriv, with the file-permission override
 * capabilities taken out of its bounding set, so permission checks apply even to root. Standard
 * output and error share one stream. A daemon thread copies that stream line by line into a
 * StringBuffer; waitFor polls this buffer, type writes lines to the program's input, and close
 * stops the process. Use it in try-with-resources so that each test's process ends.
 */
package com.garvimex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * One of the project's programs (or the Discord stand-in) in its own JVM, started as its user
 * starts it, with its output collected. Like a person's account, it cannot read what its file
 * rights forbid, even when the tests run as root.
 */
final class JavaProcess implements AutoCloseable {
    /**
     * The child runs on the same Java installation as the tests.
     */
    static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();

    private final Process process;
    /**
     * The buffer is a StringBuffer because the reader thread appends while test threads read, and
     * its methods are synchronized.
     */
    private final StringBuffer output = new StringBuffer();

    JavaProcess(Path workDir, Map<String, String> env, List<String> arguments) throws IOException {
        // Without CAP_DAC_OVERRIDE and CAP_DAC_READ_SEARCH, a root process cannot bypass file
        // permissions. The setpriv tool must be on the PATH.
        List<String> command = new ArrayList<>(List.of("setpriv", "--bounding-set=-dac_override,-dac_read_search", JAVA));
        // Only the given env map is checked. A DISPLAY in the test's own environment still leaves
        // the child headless.
        if (!env.containsKey("DISPLAY")) {
            command.add("-Djava.awt.headless=true");
        }
        command.addAll(arguments);
        // With both streams merged, one reader drains them and sees them in order, so neither pipe
        // can fill up and block the child.
        ProcessBuilder builder = new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true);
        builder.environment().putAll(env);
        process = builder.start();
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                    output.append(line).append('\n');
                }
            } catch (IOException ignored) {
                // The process ended.
            }
        });
        // The reader is a daemon so it never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** A program of this project, on the test run's class path. */
    static JavaProcess program(Path workDir, Map<String, String> env, List<String> jvmOptions, String mainClass, String... args)
            throws IOException {
        List<String> arguments = new ArrayList<>(jvmOptions);
        // The child gets the test run's whole class path, so it runs the project's compiled
        // classes and the test classes.
        arguments.addAll(List.of("--enable-native-access=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"), mainClass));
        arguments.addAll(List.of(args));
        return new JavaProcess(workDir, env, arguments);
    }

    String output() {
        return output.toString();
    }

    void waitFor(String text, long millis) throws InterruptedException {
        try {
            // On a timeout, the failure carries everything printed so far.
            TestSupport.waitUntil("'" + text + "'", millis, () -> output.indexOf(text) >= 0);
        } catch (AssertionError timedOut) {
            throw new AssertionError(timedOut.getMessage() + " in the output:\n" + output);
        }
    }

    void type(String line) {
        // With autoflush on, println sends the line at once. The stream is left open so that more
        // lines can follow.
        PrintStream input = new PrintStream(process.getOutputStream(), true, StandardCharsets.UTF_8);
        input.println(line);
    }

    boolean waitForExit(long millis) throws InterruptedException {
        return process.waitFor(millis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() throws InterruptedException {
        // destroy asks the process to end, and after 10 seconds it is killed forcibly.
        process.destroy();
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
    }
}
