/*
 * Runs the build scripts, the installer jar and installed launchers as child processes for tests,
 * all from the project directory. Every command goes through run, which merges the output streams,
 * reads them fully and waits for the exit code. packages() builds versions 1.0.0 and 1.1.0 into
 * one temporary folder with a bash script, and controller() starts a Python server on that folder.
 * Both are created at most once per JVM and shared by later callers.
 */
package com.renriza.scancentral;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

/**
 * Starts the stand-ins of stubs/ and runs the built jars and start scripts as a user does.
 */
public class StandIns {
    public static final Path PROJECT = Paths.get("").toAbsolutePath();
    public static final String SCA = PROJECT.resolve("stubs/sourceanalyzer").toString();
    /**
     * Stays null until both versions build, so a failed build is retried on the next call.
     */
    private static Path packages;
    private static Controller controller;

    public record Result(int exitCode, String output) {
    }

    /**
     * Client packages 1.0.0 and 1.1.0, built once by the stand-in packaging script.
     */
    public static synchronized Path packages() throws Exception {
        if (packages == null) {
            Path dir = Files.createTempDirectory("packages");
            for (String version : List.of("1.0.0", "1.1.0")) {
                Result result = run(Map.of(), "bash", "stubs/build-package.sh", version, dir.toString());
                if (result.exitCode() != 0) {
                    throw new IllegalStateException(result.output());
                }
            }
            packages = dir;
        }
        return packages;
    }

    /**
     * The Controller stand-in serving packages(), started once and stopped with the test JVM.
     */
    public static synchronized Controller controller() throws Exception {
        if (controller == null) {
            controller = new Controller(packages());
            // The shared server is never closed by a caller, so this hook destroys its process
            // when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(controller::close));
        }
        return controller;
    }

    /**
     * Runs a command to its end, with its standard output and error merged.
     */
    public static Result run(Map<String, String> env, String... command) throws IOException, InterruptedException {
        // Running in PROJECT lets relative paths such as stubs/ and target/ resolve. Merging
        // stderr means the single read below drains all output.
        ProcessBuilder builder = new ProcessBuilder(command).directory(PROJECT.toFile()).redirectErrorStream(true);
        // These entries are added to the inherited environment and replace variables of the same
        // name.
        builder.environment().putAll(env);
        Process process = builder.start();
        // The output is read to its end before waitFor, so the child can't block on a full pipe.
        String output = new String(process.getInputStream().readAllBytes());
        return new Result(process.waitFor(), output);
    }

    public static Result installer(Map<String, String> env, String... options) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of("java", "-jar", "target/scancentral-installer.jar"));
        command.addAll(Arrays.asList(options));
        return run(env, command.toArray(new String[0]));
    }

    public static Result scancentral(Path root, Map<String, String> env, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(root.resolve("bin/scancentral").toString()));
        command.addAll(Arrays.asList(args));
        return run(env, command.toArray(new String[0]));
    }

    public static String clientVersion(Path root) throws IOException {
        try (JarFile jar = new JarFile(root.resolve("Core/lib/exe/scancentral-cli-exe.jar").toFile())) {
            // This returns null when the manifest lacks Implementation-Version.
            return jar.getManifest().getMainAttributes().getValue("Implementation-Version");
        }
    }

    /**
     * The Controller stand-in on a free port, serving the packages in a folder.
     */
    public static class Controller implements AutoCloseable {
        private final Process process;
        public final String url;

        public Controller(Path packageDir, String... options) throws IOException {
            List<String> command = new ArrayList<>(List.of("python3", "stubs/controller.py", "--port", "0", "--packages", packageDir.toString()));
            command.addAll(Arrays.asList(options));
            // Stderr is appended to target/controller.log so it never fills an unread pipe.
            process = new ProcessBuilder(command).directory(PROJECT.toFile()).redirectError(ProcessBuilder.Redirect.appendTo(new File("target/controller.log"))).start();
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            url = line.substring(line.lastIndexOf(' ') + 1);
        }

        public int port() {
            return Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
        }

        @Override
        public void close() {
            // destroy asks the process to end but does not wait for it.
            process.destroy();
        }
    }
}
