/*
 * Runs the installer through StandIns.installer with an environment map and command-line options
 * against one Controller shared by the class. Each run is then checked by its exit code, the
 * installed client version and the properties written under Core/config. Each test installs into
 * its own JUnit temporary folder. Two tests call InstallerUtil.verifyChecksum and ScaVersionParser
 * directly instead of going through the installer.
 */
package com.renriza.scancentral;

import static com.renriza.scancentral.StandIns.installer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renriza.cloud.cli.util.ScaVersionParser;
import com.renriza.scancentral.StandIns.Controller;
import com.renriza.scancentral.StandIns.Result;
import com.renriza.scancentral.installer.InstallerUtil;

import java.io.FileInputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallerIT {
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

    private static Properties load(Path file) throws Exception {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(file.toFile())) {
            properties.load(in);
        }
        return properties;
    }

    private Path dest() {
        return temp.resolve("dest");
    }

    @Test
    void installsTheNewestClientAndAddsTheToken() throws Exception {
        // Without -sca the installer asks for the newest client, which this Controller serves as
        // 1.1.0.
        Result result = installer(Map.of(), "-client", "-token", "client-token", "-url", controller.url, "-dest", dest().toString());
        assertEquals(0, result.exitCode(), result.output());
        assertEquals("1.1.0", StandIns.clientVersion(dest()));
        Properties properties = load(dest().resolve("Core/config/client.properties"));
        assertEquals("client-token", properties.getProperty("client_auth_token"));
        // A fresh install writes disable_auto_update=false beside the token.
        assertEquals("false", properties.getProperty("disable_auto_update"));
    }

    @Test
    void installsTheClientMatchingTheScaVersion() throws Exception {
        // SCA_STANDIN_VERSION sets the version that the program at StandIns.SCA reports; for
        // 1.0.9.0001 the Controller hands out client 1.0.0.
        Result result = installer(Map.of("SCA_STANDIN_VERSION", "1.0.9.0001"), "-client", "-sca", StandIns.SCA, "-token", "client-token", "-url", controller.url, "-dest", dest().toString());
        assertEquals(0, result.exitCode(), result.output());
        assertEquals("1.0.0", StandIns.clientVersion(dest()));
        // The -sca path is stored as given, under sca_path.
        assertEquals(StandIns.SCA, load(dest().resolve("Core/config/client.properties")).getProperty("sca_path"));

        Path sensor = temp.resolve("sensor");
        // A sensor install writes worker.properties with worker_auth_token instead of
        // client.properties.
        assertEquals(0, installer(Map.of(), "-sensor", "-sca", StandIns.SCA, "-token", "worker-token", "-url", controller.url, "-dest", sensor.toString()).exitCode());
        assertEquals("worker-token", load(sensor.resolve("Core/config/worker.properties")).getProperty("worker_auth_token"));
    }

    @Test
    void takesTheControllerUrlFromSsc() throws Exception {
        // No -url here: the Controller URL is fetched from the -sscurl server, which answers with
        // the same Controller.
        Result result = installer(Map.of(), "-client", "-token", "client-token", "-sscurl", controller.url, "-ssctoken", "ssc-token", "-dest", dest().toString());
        assertEquals(0, result.exitCode(), result.output());
        assertEquals("1.1.0", StandIns.clientVersion(dest()));

        // A wrong -ssctoken is refused, and the installer exits 1 with the step description from
        // InstallerUtil.applyCtrlUrlFromSsc in its message.
        Result refused = installer(Map.of(), "-client", "-token", "client-token", "-sscurl", controller.url, "-ssctoken", "wrong", "-dest", dest().toString());
        assertEquals(1, refused.exitCode(), refused.output());
        assertTrue(refused.output().contains("Installation error. Getting the Controller URL from SSC failed"), refused.output());
    }

    @Test
    void storesTheTokenEncodedAndTheLauncherSendsItDecoded() throws Exception {
        Path keyFile = temp.resolve("key");
        // The key file does not exist yet; with -pwtool the installer must create it and encode
        // the token with it.
        Result result = installer(Map.of(), "-client", "-token", "client-token", "-url", controller.url, "-dest", dest().toString(), "-pwtool", keyFile.toString());
        assertEquals(0, result.exitCode(), result.output());
        Path propertiesFile = dest().resolve("Core/config/client.properties");
        Properties properties = load(propertiesFile);
        assertTrue(Files.exists(keyFile));
        // The properties file names the key file by its canonical path.
        assertEquals(keyFile.toFile().getCanonicalPath(), properties.getProperty("pwtool_keys_file"));
        // The stored value must not hold the plain token.
        assertFalse(properties.getProperty("client_auth_token").contains("client-token"));
        // The launcher decodes the token before sending it, and the successful check shows the
        // Controller accepted it.
        Result launch = StandIns.scancentral(dest(), Map.of(), "-url", controller.url, "status");
        assertEquals(0, launch.exitCode(), launch.output());
        assertTrue(launch.output().contains("No update available"), launch.output());

        // A token that does not decode with the key file is sent as read.
        properties.setProperty("client_auth_token", "client-token");
        properties.store(Files.newOutputStream(propertiesFile), null);
        Result plain = StandIns.scancentral(dest(), Map.of(), "-url", controller.url, "status");
        // Decoding the plain value fails, and the launcher reports it but still sends the value,
        // so the check succeeds.
        assertTrue(plain.output().contains("Error decoding client_auth_token."), plain.output());
        assertTrue(plain.output().contains("No update available"), plain.output());

        // A key file that cannot be written leaves the token in plain text, as the error says.
        Result unencoded = installer(Map.of(), "-client", "-token", "client-token", "-url", controller.url, "-dest", temp.resolve("plain").toString(), "-pwtool", temp.resolve("missing/key").toString());
        // The folder missing/ does not exist, so the key file cannot be created and encoding
        // fails.
        assertTrue(unencoded.output().contains("Error encoding client_auth_token."), unencoded.output());
        // The install still completes, and the token is stored in plain text.
        assertEquals("client-token", load(temp.resolve("plain/Core/config/client.properties")).getProperty("client_auth_token"));
    }

    @Test
    void printsUsageForWrongOptions() throws Exception {
        // The cases in order are no options, an unknown option, -sscurl without -ssctoken, and
        // -sensor without -sca; each must print usage with an [ERROR] line and exit 1.
        String[][] cases = {
                {},
                {"-client", "-token", "t", "-dest", "d", "-url", "u", "-unknown"},
                {"-client", "-token", "t", "-dest", "d", "-sscurl", "u"},
                {"-sensor", "-token", "t", "-dest", "d", "-url", "u"}};
        for (String[] options : cases) {
            Result result = installer(Map.of(), options);
            assertEquals(1, result.exitCode(), result.output());
            assertTrue(result.output().contains("usage: java -jar scancentral-installer.jar"), result.output());
            assertTrue(result.output().contains("[ERROR] "), result.output());
        }
    }

    @Test
    void stopsWithAnInstallationError() throws Exception {
        // Each key holds the options that follow the common five. Map.of gives no iteration order,
        // and these independent cases need none.
        Map<String[], String> cases = Map.of(
                new String[]{"-sca", StandIns.SCA, "-dest", dest().toString()}, "No available client version on Controller to be installed.",
                new String[]{"-sca", "/bin/false", "-dest", dest().toString()}, "SCA version command returned non-zero exit code",
                new String[]{"-dest", "/dev/null/dest"}, "Cannot create installation directory at /dev/null/dest");
        for (Map.Entry<String[], String> c : cases.entrySet()) {
            // Options are the common prefix -client, -token, -url followed by the case's own
            // options, so the -sca cases have 5 + 4 = 9 entries.
            String[] options = new String[c.getKey().length + 5];
            System.arraycopy(new String[]{"-client", "-token", "client-token", "-url", controller.url}, 0, options, 0, 5);
            System.arraycopy(c.getKey(), 0, options, 5, c.getKey().length);
            // Version 9.9.0 applies to all cases but only matters where -sca points at
            // StandIns.SCA, because the Controller has no client for it. /bin/false exits
            // non-zero, and /dev/null/dest cannot be created because /dev/null is not a folder.
            Result result = installer(Map.of("SCA_STANDIN_VERSION", "9.9.0"), options);
            assertEquals(1, result.exitCode(), result.output());
            // Every installation error is printed after the prefix "Installation error. ".
            assertTrue(result.output().contains("Installation error. " + c.getValue()), result.output());
        }
    }

    @Test
    void verifiesTheChecksumOfTheVersion() throws Exception {
        // Used without setUpProxy or setUpTimeout, so the requests connect directly and have no
        // timeout of their own.
        InstallerUtil installerUtil = new InstallerUtil();
        installerUtil.setCtrlUrl(controller.url);
        installerUtil.setClientToken("client-token");
        // The Controller's checksum for 1.1.0 matches 1.1.0.zip from StandIns.packages().
        assertTrue(installerUtil.verifyChecksum(StandIns.packages().resolve("1.1.0.zip").toFile(), "1.1.0"));
        // A zip of another version gives false rather than an exception.
        assertFalse(installerUtil.verifyChecksum(StandIns.packages().resolve("1.0.0.zip").toFile(), "1.1.0"));
    }

    @Test
    void parsesTheFirstDottedNumberOfTheScaOutput() throws Exception {
        // The first line has no number; the second holds 1.1.0.0123 before 17.0, and the first
        // match wins.
        assertEquals("1.1.0.0123", new ScaVersionParser().parse(new StringReader("SCA stand-in\nversion 1.1.0.0123 (JRE 17.0)\n")));
        // Output without a dotted number gives null.
        assertNull(new ScaVersionParser().parse(new StringReader("SCA stand-in without version\n")));
    }
}
