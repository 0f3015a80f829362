/*
 * Installs a client with the installer, then runs the launcher through StandIns.scancentral on
 * that install root and checks what it prints and its exit code. The tests cover the update check
 * before the client starts, updating with backup and restore, the update marker file, proxy and
 * timeout properties, environment placeholders in properties, the launcher log, and stopping a
 * worker from a service host. One Controller serves all tests, and one test starts a second
 * Controller over a broken package.
 */
package com.renriza.scancentral;

import static com.renriza.scancentral.StandIns.installer;
import static com.renriza.scancentral.StandIns.scancentral;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renriza.scancentral.StandIns.Controller;
import com.renriza.scancentral.StandIns.Result;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherIT {
    /**
     * Started once in startController and used by every test.
     */
    private static Controller controller;
    @TempDir
    Path temp;

    @BeforeAll
    static void startController() throws Exception {
        controller = StandIns.controller();
    }

    /**
     * A client installed by the installer: the newest, or the one matching scaVersion.
     */
    private Path installed(String scaVersion) throws Exception {
        // Each test gets its own temp folder, so installs do not leak between tests.
        Path root = temp.resolve("root");
        // Null takes the newest client, 1.1.0; a version is what StandIns.SCA reports, and "1.0.5"
        // yields client 1.0.0 as the tests below expect.
        Result result = scaVersion == null
                ? installer(Map.of(), "-client", "-token", "client-token", "-url", controller.url, "-dest", root.toString())
                : installer(Map.of("SCA_STANDIN_VERSION", scaVersion), "-client", "-sca", StandIns.SCA, "-token", "client-token", "-url", controller.url, "-dest", root.toString());
        assertEquals(0, result.exitCode(), result.output());
        return root;
    }

    private static void setProperties(Path root, String properties) throws Exception {
        // Overwrites the whole file, so each test repeats client_auth_token along with any other
        // key it needs.
        Files.writeString(root.resolve("Core/config/client.properties"), properties);
    }

    @Test
    void startsTheClientAfterTheCheckWithItsArgumentsAndExitCode() throws Exception {
        Path root = installed(null);
        // The launcher checks for updates first, then starts the client with the same arguments
        // and the install's client.properties.
        Result result = scancentral(root, Map.of(), "-url", controller.url, "status");
        assertEquals(0, result.exitCode(), result.output());
        assertTrue(result.output().contains("No update available"), result.output());
        // The client prints its version, the arguments it received and the properties file it was
        // told to use.
        assertTrue(result.output().contains("client stand-in 1.1.0\narguments: -url " + controller.url + " status\nproperties file: " + root.resolve("Core/config/client.properties")), result.output());
        // With no arguments the client exits 2, and the launcher passes that exit code on.
        assertEquals(2, scancentral(root, Map.of()).exitCode());
    }

    @Test
    void expandsPlaceholdersFromTheEnvironment() throws Exception {
        Path root = installed(null);
        // ${SC_TEST_TOKEN} must be replaced from the environment before the token is sent, and the
        // successful check proves it was.
        setProperties(root, "client_auth_token=${SC_TEST_TOKEN}\n");
        Result result = scancentral(root, Map.of("SC_TEST_TOKEN", "client-token"), "-url", controller.url, "status");
        assertEquals(0, result.exitCode(), result.output());
        assertTrue(result.output().contains("No update available"), result.output());
    }

    @Test
    void updatesAnOlderClientBeforeStartingItAndKeepsLauncherAndProperties() throws Exception {
        // Starts from client 1.0.0, so that the Controller offers 1.1.0.
        Path root = installed("1.0.5");
        assertEquals("1.0.0", StandIns.clientVersion(root));
        // No -url is given below; the URL comes from scancentral.properties in Core/config.
        Files.writeString(root.resolve("Core/config/scancentral.properties"), "com.renriza.scancentral.cli.url=" + controller.url + "\n");
        Path launcherJar = root.resolve("Core/lib/scancentral-launcher.jar");
        FileTime old = FileTime.fromMillis(0);
        // Setting the launcher jar's time to the epoch lets the test see whether the update
        // rewrote it.
        Files.setLastModifiedTime(launcherJar, old);
        Result result = scancentral(root, Map.of(), "status");
        assertEquals(0, result.exitCode(), result.output());
        // The update is installed before the client starts, so the new version runs in the same
        // call.
        assertTrue(result.output().contains("Updates installed.\nclient stand-in 1.1.0"), result.output());
        assertEquals(old, Files.getLastModifiedTime(launcherJar));
        // client.properties still holds the token the installer wrote.
        assertTrue(Files.readString(root.resolve("Core/config/client.properties")).contains("client_auth_token=client-token"));
        try (var files = Files.list(root)) {
            // The update leaves a backup folder in the root whose name starts with
            // scancentral_backup_.
            assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("scancentral_backup_")));
        }
    }

    @Test
    void updateAloneUpdatesWithoutStartingTheClient() throws Exception {
        Path root = installed("1.0.5");
        // The update command installs the newer client but does not start it.
        Result result = scancentral(root, Map.of(), "-url", controller.url, "update");
        assertTrue(result.output().contains("Updates installed."), result.output());
        assertFalse(result.output().contains("client stand-in"), result.output());
        assertEquals("1.1.0", StandIns.clientVersion(root));
        // Without -url and without scancentral.properties, the launcher cannot find the
        // Controller.
        assertTrue(scancentral(root, Map.of(), "update").output().contains("Unable to identify the Controller URL"));
    }

    @Test
    void standaloneClientCannotStartWithoutASuccessfulCheck() throws Exception {
        Path root = installed(null);
        setProperties(root, "client_auth_token=wrong\n");
        // A wrong token fails the check; with no SCA in bin this client has no fallback and exits
        // 1 with a hint.
        Result wrongToken = scancentral(root, Map.of(), "-url", controller.url, "status");
        assertEquals(1, wrongToken.exitCode(), wrongToken.output());
        assertTrue(wrongToken.output().contains("Please check that client_auth_token is configured properly."), wrongToken.output());

        setProperties(root, "client_auth_token=client-token\ntimeout=soon\n");
        // timeout=soon fails in InstallerUtil.getNumber, and its message reaches the output.
        Result badTimeout = scancentral(root, Map.of(), "-url", controller.url, "status");
        assertEquals(1, badTimeout.exitCode(), badTimeout.output());
        assertTrue(badTimeout.output().contains("Property timeout is not a number: soon"), badTimeout.output());

        // Port 1 on loopback is expected to refuse the connection, so the check fails and the
        // client is never started.
        Result unreachable = scancentral(root, Map.of(), "-url", "http://127.0.0.1:1", "status");
        assertEquals(1, unreachable.exitCode(), unreachable.output());
        assertFalse(unreachable.output().contains("client stand-in"), unreachable.output());

        // With an SCA install beside it, the client starts in spite of the failed check.
        Files.copy(Path.of(StandIns.SCA), root.resolve("bin/sourceanalyzer"));
        Result withSca = scancentral(root, Map.of(), "-url", "http://127.0.0.1:1", "status");
        // The failed check is reported as "Update failed.", and the client still starts and exits
        // 0.
        assertEquals(0, withSca.exitCode(), withSca.output());
        assertTrue(withSca.output().contains("Update failed."), withSca.output());
    }

    @Test
    void checksThroughTheConfiguredProxy() throws Exception {
        Path root = installed(null);
        // The proxy is the Controller itself; timeout=10 becomes 10000 ms in setUpTimeout.
        setProperties(root, "client_auth_token=client-token\nproxy_host=127.0.0.1\nproxy_port=" + controller.port() + "\ntimeout=10\n");
        // A host under .invalid does not resolve, so the check can only succeed by going through
        // the proxy.
        Result result = scancentral(root, Map.of(), "-url", "http://controller.invalid", "status");
        assertEquals(0, result.exitCode(), result.output());
        assertTrue(result.output().contains("No update available"), result.output());
    }

    @Test
    void markerReinstallsItsVersionWithoutAskingAndAnEmptyMarkerIsFatal() throws Exception {
        Path root = installed(null);
        // A scancentral.update marker in the root names a version to reinstall.
        Path marker = root.resolve("scancentral.update");
        Files.writeString(marker, "1.0.0");
        // With the marker present, the launcher reinstalls 1.0.0 without asking the Controller,
        // starts it and deletes the marker.
        Result result = scancentral(root, Map.of(), "-url", controller.url, "status");
        assertTrue(result.output().contains("The previous client update attempt failed."), result.output());
        assertTrue(result.output().contains("client stand-in 1.0.0"), result.output());
        assertFalse(Files.exists(marker));

        // An empty marker names no version, so the launcher cannot restore anything and exits 1.
        Files.writeString(marker, "");
        Result empty = scancentral(root, Map.of(), "-url", controller.url, "status");
        assertEquals(1, empty.exitCode(), empty.output());
        assertTrue(empty.output().contains("Update process cannot be restored."), empty.output());
    }

    @Test
    void failedExtractionRestoresTheReplacedFilesAndWritesNothingOutsideTheRoot() throws Exception {
        Path root = installed(null);
        // Package 1.2.0 is served by its own Controller: its first entry overwrites the client jar
        // with broken bytes, and its second points outside the root.
        Path badPackages = Files.createDirectories(temp.resolve("bad"));
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(badPackages.resolve("1.2.0.zip")))) {
            zip.putNextEntry(new ZipEntry("Core/lib/exe/scancentral-cli-exe.jar"));
            zip.write("broken".getBytes());
            // This entry fails the target-dir check in InstallerUtil.installUpdates after the
            // first entry was already written.
            zip.putNextEntry(new ZipEntry("../outside.txt"));
            zip.write("outside".getBytes());
        }
        // try-with-resources closes this second Controller, while the shared one stays up.
        try (Controller badController = new Controller(badPackages)) {
            Result result = scancentral(root, Map.of(), "-url", badController.url, "status");
            // The replaced client jar is restored from the backup, so client 1.1.0 still starts.
            assertTrue(result.output().contains("Extraction failed. Restoring files from backup...\nBackup restored."), result.output());
            assertTrue(result.output().contains("File is outside of the target dir: ../outside.txt"), result.output());
            assertTrue(result.output().contains("client stand-in 1.1.0"), result.output());
        }
        // Nothing was written beside the root, and the marker is gone after the restore.
        assertFalse(Files.exists(temp.resolve("outside.txt")));
        assertFalse(Files.exists(root.resolve("scancentral.update")));
    }

    @Test
    void writesLauncherLogWithDebugLinesOnlyUnderDebugBeforeScan() throws Exception {
        Path root = installed(null);
        Result plain = scancentral(root, Map.of(), "status");
        // The first line of output names the log folder in quotes.
        String firstLine = plain.output().lines().findFirst().orElseThrow();
        assertTrue(firstLine.matches("launcher\\.log will be stored in \".+\" directory\\."), firstLine);
        // The folder is the text between the first pair of quotes.
        Path log = Path.of(firstLine.split("\"")[1], "launcher.log");
        assertTrue(Files.readString(log).contains("INFO "));
        // There are three runs: plain status; -debug after status, which goes to the client and
        // not the launcher; and -debug first, with the ssc options. Only the last should add DEBUG
        // lines.
        for (String[] args : new String[][]{{"status"}, {"status", "-scan", "-debug"}, {"-debug", "-sscurl", controller.url, "-ssctoken", "ssc-token", "status"}}) {
            long before = Files.size(log);
            scancentral(root, Map.of(), args);
            // Only what this run appended is checked.
            String added = Files.readString(log).substring((int) before);
            assertEquals(args[0].equals("-debug"), added.contains(" DEBUG "), String.join(" ", args) + ":\n" + added);
            // Neither the client token nor the ssc token may appear in the log, even at debug
            // level.
            assertFalse(added.matches("(?s).*(client|ssc)-token.*"), added);
        }
    }

    @Test
    void serviceStopDestroysTheWorkerAndExitsZero() throws Exception {
        Path root = temp.resolve("sensor");
        // A sensor install provides worker.properties for the worker command.
        Result install = installer(Map.of(), "-sensor", "-sca", StandIns.SCA, "-token", "worker-token", "-url", controller.url, "-dest", root.toString());
        assertEquals(0, install.exitCode(), install.output());
        Path host = temp.resolve("ServiceHost.java");
        // Source of a host program that runs Launcher.main with worker in a thread, waits for one
        // byte on stdin, then calls Launcher.stop.
        Files.writeString(host, "public class ServiceHost { public static void main(String[] a) throws Exception {\n"
                + "new Thread(() -> com.renriza.scancentral.launcher.Launcher.main(\"worker\", \"-url\", a[0])).start();\n"
                + "System.in.read();\ncom.renriza.scancentral.launcher.Launcher.stop(new String[0]); } }\n");
        // java runs the .java file straight from source, with the launcher jar on the class path
        // and the install root passed as a system property.
        Process process = new ProcessBuilder("java", "-Dscancentral.install.root=" + root, "-cp", "target/scancentral-launcher.jar", host.toString(), controller.url)
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder seen = new StringBuilder();
        String line;
        // Reads until the worker prints its pid, collecting the earlier lines for failure
        // messages.
        while ((line = out.readLine()) != null && !line.startsWith("worker running, pid ")) {
            seen.append(line).append('\n');
        }
        // A null line means the stream ended without the pid line.
        assertTrue(line != null, seen.toString());
        assertTrue(seen.toString().contains("No update available"), seen.toString());
        // The pid is the text after the last space.
        ProcessHandle worker = ProcessHandle.of(Long.parseLong(line.substring(line.lastIndexOf(' ') + 1))).orElseThrow();
        // Writing a newline and closing stdin ends System.in.read in the host, which then calls
        // Launcher.stop.
        try (OutputStream in = process.getOutputStream()) {
            in.write('\n');
        }
        // The host must exit with code 0 within 30 seconds.
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
        // Stopping must also end the worker process, within 10 seconds.
        worker.onExit().get(10, TimeUnit.SECONDS);
        assertFalse(worker.isAlive());
    }
}
