/*
 * Starts the client as a child Java process, after first checking for, downloading and installing
 * updates to the installation it runs from. main sets up logging, loads worker or client
 * properties (with ${name} placeholders filled from system properties or environment variables),
 * and lays the launcher's own system properties over them. When updating is allowed, updateClient
 * finds a Controller URL, asks whether an update exists, downloads and verifies it, backs up Core
 * and bin, extracts it, and restores replaced files if extraction fails. The static fields are
 * shared state set by main and runUpdateProcess before the methods that read them. A marker file
 * holding the target version outlives a failed extraction, so the next start retries that version
 * as a required update.
 */
package com.renriza.scancentral.launcher;

import com.renriza.cloud.cli.support.AuthTokenDecoder;
import com.renriza.cloud.cli.util.ClientVersionUtil;
import com.renriza.cloud.cli.util.CloudscanPathUtil;
import com.renriza.cloud.cli.util.LoggerUtil;
import com.renriza.cloud.cli.util.PropertyKeys;
import com.renriza.cloud.cli.util.SystemUtil;
import com.renriza.cloud.shared.util.UpdateType;
import com.renriza.cloud.shared.util.Version;
import com.renriza.scancentral.installer.AuthenticationException;
import com.renriza.scancentral.installer.InstallerUtil;
import com.renriza.scancentral.util.LauncherVersionUtil;
import com.renriza.util.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only static state and has two entry points: main, which runs one launch, and stop, which
 * ends the child process and the JVM.
 */
public class Launcher {
    /**
     * Stays null until initLogging runs; main calls that first, so every later method can log.
     */
    private static Logger log;
    /**
     * Lives in the install root; its presence means an earlier extraction may have changed files,
     * and its first line holds the version being installed.
     */
    public static final String UPDATE_MARKER_FILE = "scancentral.update";
    private static final String SCANCENTRAL_PROP_FILE = "scancentral.properties";
    /**
     * A true value here, from the loaded file or from a launcher system property, skips the whole
     * update step.
     */
    private static final String DISABLE_AUTO_UPDATE = "disable_auto_update";
    private static final String URL_PROP_KEY = "com.renriza.scancentral.cli.url";

    /**
     * Assigned in runUpdateProcess and read by updateClient, installUpdates and
     * removeUpdateMarkerFile; null when no update run has started.
     */
    private static File updateMarkerFile;
    private static String javaExecutable;
    private static String scancentralInstallRoot;
    /**
     * Set by launchScanCentral so that stop can destroy the running child.
     */
    private static Process scancentralProcess;
    /**
     * Together with END_SYMBOL, marks a ${name} placeholder in a property value.
     */
    private static final String START_SYMBOL = "${";
    private static final String END_SYMBOL = "}";
    /**
     * An argument counts as an action in containsAction only if it appears in this list.
     */
    private static final List<String> allActions = List.of("status", "start", "retrieve", "cancel", "worker", "package", "arguments", "progress", "update", "upload");

    public static void main(String... args) {
        // Fixed-size view of the arguments; it is passed unchanged to the child after the
        // launcher's own options.
        List<String> cmd = Arrays.asList(args);
        // Must come first: it creates the logger that readProperties and the update code use.
        initLogging(cmd);
        scancentralInstallRoot = CloudscanPathUtil.getInstallRoot();
        String javaExec = SystemUtil.isWindows ? "java.exe" : "java";
        // Uses the running JVM's home, so the child runs on the same Java runtime as the launcher.
        String javaHome = System.getProperty("java.home") + "/bin";
        javaExecutable = new File(javaHome, javaExec).getAbsolutePath();
        boolean runScanCentral = true;

        // A worker action selects worker.properties; any other command uses client.properties.
        Properties properties = readProperties(isWorkerCommand(cmd));
        // Launcher system properties override file values with the same key, and all of them are
        // later passed to the child as -D options.
        properties.putAll(System.getProperties());
        // If the arguments hold "update" but no main action (for example just "update -url u"),
        // the update is forced and the client is not started. With "start" it is an ordinary
        // check, followed by the launch.
        if (shouldRunUpdateProcess(cmd, properties)) {
            runScanCentral = !isUpdateActionSpecified(cmd);
            runUpdateProcess(cmd, !runScanCentral, properties);
        }
        if (runScanCentral) {
            // The child's exit code becomes the launcher's exit code.
            System.exit(launchScanCentral(cmd, properties));
        }
    }

    /**
     * Returns false when auto update is disabled or any help or version flag appears. A help flag
     * always skips the update, while "-version" skips it only without "-upload", so "-upload
     * -version" still checks for updates.
     */
    private static boolean shouldRunUpdateProcess(List<String> cmd, Properties properties) {
        if (Boolean.parseBoolean(properties.getProperty(DISABLE_AUTO_UPDATE, "false"))) {
            log.trace(DISABLE_AUTO_UPDATE + " property found. Auto update is skipped.");
            return false;
        }
        List<String> ignoreUpdateOptions = new ArrayList<>(Arrays.asList("-h", "--help", "-help"));
        if (!cmd.contains("-upload")) {
            ignoreUpdateOptions.addAll(Arrays.asList("-version", "--version"));
        }
        // Needs an exact argument match, so "-h=x" would not count as a help flag.
        return cmd.stream().noneMatch(ignoreUpdateOptions::contains);
    }

    /**
     * True only for an update-only command: "update" is present and none of the eight main actions
     * is. "update -url u" gives true, and "start update" gives false.
     */
    private static boolean isUpdateActionSpecified(List<String> cmd) {
        List<String> mainActions = Arrays.asList("status", "start", "retrieve", "cancel", "worker", "package", "arguments", "progress");
        return mainActions.stream().noneMatch(cmd::contains) && cmd.contains("update");
    }

    private static void runUpdateProcess(List<String> cmd, boolean forceUpdate, Properties properties) {
        updateMarkerFile = new File(scancentralInstallRoot, UPDATE_MARKER_FILE);
        try {
            // The install counts as a standalone client when bin has no sourceanalyzer binary;
            // standalone installs treat a failed update check as fatal.
            boolean isStandaloneClient = !Files.exists(Paths.get(scancentralInstallRoot, "bin", SystemUtil.isWindows ? "sourceanalyzer.exe" : "sourceanalyzer"));
            updateClient(cmd, isStandaloneClient, properties, forceUpdate);
        } catch (FatalUpdateException e) {
            printUpdateError(e);
            System.exit(1);
        } catch (InstallationException e) {
            printUpdateError(e);
        }
    }

    private static Properties readProperties(boolean isWorkerCommand) {
        String propsFileName = isWorkerCommand ? "worker.properties" : "client.properties";
        File propertiesFile = new File(CloudscanPathUtil.getConfigDir(), propsFileName);
        log.debug(String.format("Loading properties from %s", propertiesFile.getAbsolutePath()));

        // read the properties file content into memory
        Properties props = new Properties();
        // A missing or unreadable file is reported but does not stop the launch; the properties
        // stay empty or partly loaded.
        try (FileInputStream fis = new FileInputStream(propertiesFile)) {
            props.load(fis);
        } catch (FileNotFoundException e) {
            System.err.println("Cannot find " + propertiesFile.getAbsolutePath());
            log.error("Cannot find " + propertiesFile.getAbsolutePath(), e);
        } catch (IOException e) {
            System.err.println("Cannot parse " + propertiesFile.getAbsolutePath());
            log.error("Cannot parse " + propertiesFile.getAbsolutePath(), e);
        }

        // replace placeholders if necessary
        replacePlaceholders(props);

        return props;
    }

    /**
     * Each ${name} takes the system property of that name or, if none exists, the environment
     * variable; names with neither stay as written. For example, with system property A=p and no B
     * anywhere, "${A}/${B}" becomes "p/${B}".
     */
    private static void replacePlaceholders(Properties properties) {
        for (Object key : properties.keySet()) {
            String value = properties.getProperty(key.toString());
            if (StringUtils.isNotBlank(value)) {
                // search matches for ${SYSTEM_PROP}
                Map<String, String> placeholders = new HashMap<>();
                // Steps past each "${" found, so every placeholder start in the value is visited.
                for (int index = value.indexOf(START_SYMBOL); index >= 0; 
                         index = value.indexOf(START_SYMBOL, index + START_SYMBOL.length())) {
                    int start = index + START_SYMBOL.length();
                    // An empty "${}" (end equal to start) or a value with no closing brace (end of
                    // -1) is skipped.
                    int end = value.indexOf(END_SYMBOL, start);
                    if (end > start) {
                        String placeholder = value.substring(start, end);
                        // try getting placeholder value from the system properties first
                        // if there's no system property with that name, use the environment variable
                        String propValue = System.getProperty(placeholder);
                        if (propValue != null) {
                            // Keyed by the whole ${name} token, so a name used twice is resolved
                            // once and all its copies are replaced at 162.
                            placeholders.put(START_SYMBOL + placeholder + END_SYMBOL, propValue);
                        } else {
                            String envValue = System.getenv(placeholder);
                            if (envValue != null) {
                                placeholders.put(START_SYMBOL + placeholder + END_SYMBOL, envValue);
                            }
                        }
                    }
                }
                // process replacements
                if (!placeholders.isEmpty()) {
                    for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
                        // String.replace is literal and replaces every occurrence of the token.
                        value = value.replace(placeholder.getKey(), placeholder.getValue());
                    }
                    // Writes the value back only when at least one placeholder was resolved.
                    properties.setProperty(key.toString(), value);
                }
            }
        }
    }
    /**
     * Picks the launcher log level and directory before any logger is created. For "-debug start
     * -scan -debug", only "-debug start" is searched, so debug is on; "start -scan -debug" leaves
     * it off. If "-scan" is the first argument, the index is 0 and the whole list is searched.
     */
    private static void initLogging(List<String> cmd) {
        boolean debug;

        /*
         * Initialize ScanCentral launcher logging. If sca scan parameters follow the -scan option,
         * only the options before -scan are checked for -debug, because a -debug flag after it
         * belongs to the scan and does not apply to the launcher.
         */
        int scaScanOptionsFlagIndex = cmd.indexOf("-scan");
        if (scaScanOptionsFlagIndex > 0) {
            debug = cmd.subList(0, scaScanOptionsFlagIndex).contains("-debug");
        } else {
            debug = cmd.contains("-debug");
        }

        String logDir;
        // An existing log directory property is kept; otherwise a default directory is derived
        // from "scancentral" and the launcher version.
        if (StringUtils.isEmpty(LoggerUtil.getLogDirProperty())) {
            logDir = LoggerUtil.getDefaultLogDir("scancentral", LauncherVersionUtil.getVersion());
        } else {
            logDir = LoggerUtil.getLogDirProperty();
        }
        System.out.println(String.format("launcher.log will be stored in \"%s\" directory.", logDir));
        // Sets the property before the logger is created, so logging writes there;
        // launchScanCentral also passes it to the child as log4j.dir.
        LoggerUtil.setLogDirProperty(logDir);
        LoggerUtil.setDebugLogLevel(debug);

        // The logger is fetched only after the directory and level are set, so it picks up both.
        log = LogManager.getLogger(Launcher.class);
    }

    /**
     * Prints the error message and, if it has one, the cause's message, then logs the full
     * exception.
     */
    private static void printUpdateError(InstallationException e) {
        System.err.println("Update failed.");
        System.err.println(e.getMessage());
        if (e.getCause() != null) {
            String message = e.getCause().getMessage();
            if (message != null && !message.isEmpty()) {
                System.err.println(message);
            }
        }
        log.error("Update failed.", e);
    }

    /**
     * Builds "java [-Dkey=value ...] -jar <lib>/exe/scancentral-cli-exe.jar <original args>". The
     * -D options come before -jar so they become the child's system properties, not program
     * arguments.
     */
    private static int launchScanCentral(List<String> cmd, Properties properties) {
        List<String> args = new ArrayList<>();
        args.add(javaExecutable);

        setScanCentralJavaProperties(args, isWorkerCommand(cmd), properties);

        args.add("-jar");
        args.add(new File(CloudscanPathUtil.getLibDir(), "exe/scancentral-cli-exe.jar").getAbsolutePath());
        args.addAll(cmd);
        
        ProcessBuilder builder = new ProcessBuilder();
        builder.environment().putAll(System.getenv());

        try {
            // Token values are masked, so that the log holds no secret.
            List<String> loggedArgs = new ArrayList<>(args);
            // Masks tokens in the logged copy only; the command actually run is left unchanged.
            // The argument after "-ssctoken" becomes "*****". Inside any argument,
            // "-Dclient_auth_token=abc" becomes "-Dclient_auth_token=*****", and "x -ssctoken abc
            // y" becomes "x -ssctoken ***** y".
            for (int i = 0; i < loggedArgs.size(); i++) {
                boolean sscToken = i > 0 && args.get(i - 1).equals("-ssctoken");
                loggedArgs.set(i, sscToken ? "*****" : args.get(i).replaceAll("(?s)(_auth_token=).*|(-ssctoken )\\S*", "$1$2*****"));
            }
            log.debug("Run process: " + loggedArgs);

            // inheritIO gives the child the launcher's console streams, so its output appears
            // directly.
            scancentralProcess = builder.command(args)
                    .inheritIO()
                    .start();

            // Blocks until the child exits and returns its exit code.
            return scancentralProcess.waitFor();
        } catch (IOException e) {
            log.error("Error running ScanCentral client.", e);
            System.err.println(e.getMessage());
            return 1;
        } catch (InterruptedException e) {
            log.error("ScanCentral execution interrupted.", e);
            System.out.println("ScanCentral execution interrupted.");
            return 1;
        }
    }

    /**
     * Adds every merged property, both file and system, then the log directory, the path of the
     * properties file in use, and the proxy tunneling schemes when that property is set.
     */
    private static void setScanCentralJavaProperties(List<String> args, boolean isWorkerCommand, Properties properties) {
        for (String key : properties.stringPropertyNames()) {
            String value = properties.getProperty(key);
            setPropertyValue(args, key, value);
        }

        // Override configured log directory
        setPropertyValue(args, "log4j.dir", LoggerUtil.getLogDirProperty());

        File propFile;
        if (isWorkerCommand) {
            propFile = new File(CloudscanPathUtil.getConfigDir(), "worker.properties");
        } else {
            propFile = new File(CloudscanPathUtil.getConfigDir(), "client.properties");
        }
        // Names the same file that readProperties chose, so the child reads the same
        // configuration.
        setPropertyValue(args, PropertyKeys.SCANCENTRAL_PROP_FILE, propFile.getAbsolutePath());

        String disabledSchemes = System.getProperty("jdk.http.auth.tunneling.disabledSchemes");
        if (disabledSchemes != null) {
            setPropertyValue(args, "jdk.http.auth.tunneling.disabledSchemes", disabledSchemes);
        }
    }

    private static void setPropertyValue(List<String> args, String key, String value) {
        // ProcessBuilder passes each list element as one argument, so a value with spaces needs no
        // quoting; a null value is written as "null".
        args.add(String.format("-D%s=%s", key, value));
    }

    /**
     * Used when the launcher runs as a service: destroys the child if one was started, then exits
     * with code 0.
     */
    public static void stop(String[] args) {
        System.out.println("ScanCentral service launcher is stopping...");
        if (scancentralProcess != null) {
            scancentralProcess.destroy();
        }
        System.out.println("ScanCentral service launcher stopped.");
        System.exit(0);
    }

    /**
     * Throws FatalUpdateException when the client must not start, and a plain
     * InstallationException when it may start anyway. An update-only run with no Controller URL
     * also throws.
     */
    private static void updateClient(List<String> cmd, boolean isStandaloneClient, Properties properties, boolean forceUpdate) throws InstallationException {
        // Reports an entry as ignored only when its destination file already exists and its name
        // starts with one of these prefixes or is a properties file. Files of those names that are
        // not present yet are not ignored.
        InstallerUtil installerUtil = new InstallerUtil() {

            @Override
            public boolean isFileIgnored(File destinationFile, String entryName) {
                return destinationFile.exists() && (
                        entryName.startsWith("scancentral-launcher") ||
                        entryName.startsWith("prunsrv") ||
                        entryName.startsWith("jaxb-api") ||
                        entryName.startsWith("cloud-shared") ||
                        entryName.startsWith("shared-cli") ||
                        entryName.startsWith("log4j") ||
                        entryName.startsWith("pwtool") ||
                        entryName.equalsIgnoreCase("client.properties") ||
                        entryName.equalsIgnoreCase("worker.properties"));
            }
        };
        // Proxy, timeout and URL setup failures are fatal for a standalone client and rethrown as
        // ordinary errors otherwise.
        try {
            installerUtil.setUpProxy(properties);
            installerUtil.setUpTimeout(properties);
        
            setUpControllerUrl(installerUtil, cmd);
        } catch (InstallationException e) {
            if (isStandaloneClient) {
                throw new FatalUpdateException("Standalone ScanCentral client cannot be started without a successful update check.", e);
            } else {
                throw e;
            }
        }

        // With no Controller URL, the update is skipped silently unless it was forced.
        if (installerUtil.getCtrlUrl() != null) {
            log.info("Found Controller url " + StringUtil.sanitizeLog(installerUtil.getCtrlUrl()));
            log.info("Checking for updates...");
            System.out.println("Checking for updates...");

            // A worker command uses the worker token and any other command uses the client token.
            // The header value is used only to pick the token name for the hint at 343.
            String header;
            if (isWorkerCommand(cmd)) {
                String token = getAuthToken(properties, "worker_auth_token");
                header = "fortify-worker";
                installerUtil.setWorkerToken(token);
            } else {
                String token = getAuthToken(properties, "client_auth_token");
                header = "fortify-client";
                installerUtil.setClientToken(token);
            }

            // A marker present means an earlier extraction may have left the install half changed.
            // The Controller is not asked; the recorded version is reinstalled as REQUIRED.
            boolean installationBroken = updateMarkerFile.exists();
            boolean needToUpdate = installationBroken;
            UpdateInfo updateInfo;
            if (!installationBroken) {
                try {
                    String version = ClientVersionUtil.getVersion();
                    updateInfo = installerUtil.checkForUpdates(forceUpdate, version, isStandaloneClient);
                    // Only REQUIRED or OPTIONAL leads to a download; any other type means no
                    // update.
                    needToUpdate = updateInfo.getUpdateType() == UpdateType.REQUIRED || updateInfo.getUpdateType() == UpdateType.OPTIONAL;
                    log.debug("Received update type: " + updateInfo.getUpdateType().name());
                    if (updateInfo.getVersion() != null) {
                        log.info("Received version for update " + updateInfo.getVersion().toString());
                    }
                } catch (InstallationException e) {
                    // An authentication failure also prints which token property to check.
                    if (e instanceof AuthenticationException) {
                        String tokenName = header.equals("fortify-worker")? PropertyKeys.WORKER_AUTH_TOKEN : PropertyKeys.CLIENT_AUTH_TOKEN;
                        System.out.println(String.format("Please check that %s is configured properly.", tokenName));
                    }
                    if (isStandaloneClient) {
                        throw new FatalUpdateException("Standalone ScanCentral client cannot be started without a successful update check.", e);
                    } else {
                        throw e;
                    }
                }
            } else {
                log.debug(updateMarkerFile.getAbsoluteFile() + " found.");
                log.info("The previous client update attempt failed. Attempting to update again.");
                System.out.println("The previous client update attempt failed. Attempting to update again.");
                try (BufferedReader br = new BufferedReader(new FileReader(updateMarkerFile))) {
                    String version = br.readLine();
                    // An empty marker file, such as one created but never given its version,
                    // cannot be resumed and stops the launch.
                    if(version == null) {
                        String message = "Update process cannot be restored. Error retrieving version from update marker file.";
                        String innerMessage = "Update marker file has no version saved.";
                        throw new FatalUpdateException(message, new InstallationException(innerMessage));
                    }
                    // A resumed update is always REQUIRED, so a failure at 412 would also be
                    // fatal, though 410 catches it first.
                    updateInfo = new UpdateInfo(UpdateType.REQUIRED, new Version(version));
                } catch (IOException e) {
                    throw new FatalUpdateException("Update process cannot be restored. Error retrieving version from update marker file.", e);
                }
            }

            try {
                if (needToUpdate) {
                    // A needed update with no version cannot be downloaded and is fatal.
                    if (updateInfo.getVersion() == null) {
                        throw new FatalUpdateException("Error retrieving client version from Controller", new IllegalArgumentException("Null client version received."));
                    } else {
                        System.out.println("Downloading updates...");
                        File updatesZip = installerUtil.downloadUpdates(updateInfo.getVersion().toString());
                        System.out.println("Verifying checksum...");
                        // The checksum is checked before any backup or extraction, so a bad
                        // download leaves the install untouched.
                        if (installerUtil.verifyChecksum(updatesZip, updateInfo.getVersion().toString())) {
                            System.out.println("Finished verifying checksum.");
                        } else {
                            throw new InstallationException("Downloaded update file checksum is invalid.");
                        }
                        // The backup is made only after verification, just before files are
                        // replaced.
                        File backupFile = createBackUp();

                        //Set to store replaced files during update process.
                        Set<String> replacedEntries = new HashSet<>();

                        try {
                            installUpdates(installerUtil, updatesZip, replacedEntries, updateInfo.getVersion().toString(), installationBroken);
                        } catch (InstallationException e) {
                            log.error("Update files extraction failed.", e);
                            System.out.println("Extraction failed. Restoring files from backup...");
                            try {
                                restoreBackUp(replacedEntries, backupFile);
                                // On a first attempt, the marker is removed after restoring. When
                                // retrying a broken install, it stays, so the next start tries
                                // again.
                                if (!installationBroken) {
                                    removeUpdateMarkerFile();
                                }
                            } catch (IOException restoreException) {
                                log.error("Backup restore failed.", restoreException);
                                System.out.println("Backup restore failed.");
                            }
                            // Rethrows after the restore; the outer catch decides whether the
                            // error is fatal.
                            throw e;
                        }
                        // Successful extraction clears the marker, so the next start asks the
                        // Controller again.
                        removeUpdateMarkerFile();
                    }
                } else {
                    log.info("No update available or auto update is disabled on the controller.");
                    System.out.println("No update available or auto update is disabled on the controller.");
                }
            } catch (InstallationException e) {
                // A failed retry of a broken install or of a REQUIRED update is fatal. A failed
                // OPTIONAL update is rethrown as non-fatal, and the current client still starts.
                if (installationBroken) {
                    throw new FatalUpdateException("Irreversible changes caused the previous client update to fail. The client cannot start until it is updated successfully.", e);
                } else if (updateInfo.getUpdateType() == UpdateType.REQUIRED) {
                    throw new FatalUpdateException("For the ScanCentral client to start, the client must first be upgraded. Contact your system administrator for details.", e);
                } else {
                    throw e;
                }
            }
        } else if (forceUpdate) {
                throw new InstallationException("Unable to identify the Controller URL. Specify either the -url option or the -sscurl and -ssctoken options.");
        }
    }

    /**
     * A failed delete only warns; the marker left behind makes the next start treat the install as
     * broken.
     */
    private static void removeUpdateMarkerFile() {
        if (updateMarkerFile.exists() && !updateMarkerFile.delete()) {
            log.warn(String.format("Update marker file %s is still present. You must delete the file manually to avoid forced update on the next startup.", updateMarkerFile.getAbsolutePath()));
            System.out.println(String.format("Warning! Update marker file %s is still present. You must delete the file manually to avoid forced update on the next startup.", updateMarkerFile.getAbsolutePath()));
        }
    }

    /**
     * Walks the backup zip and copies back only entries listed in replacedEntries, removing each
     * from the set once restored. Names left in the set were not in the backup.
     */
    private static void restoreBackUp(Set<String> replacedEntries, File backupFile) throws IOException {
        byte[] buffer = new byte[1024];
        File installDir = new File(scancentralInstallRoot);
        try (FileInputStream fis = new FileInputStream(backupFile);
             ZipInputStream zis = new ZipInputStream(fis)) {

            ZipEntry zipEntry = zis.getNextEntry();
            String installCanonicalPath = installDir.getCanonicalPath();

            while (zipEntry != null) {

                if (replacedEntries.contains(zipEntry.getName())) {
                    File destFile = new File(scancentralInstallRoot, zipEntry.getName());
                    if (!zipEntry.isDirectory()) {
                        String destCanonicalPath = destFile.getCanonicalPath();
                        // Writes only inside the install root; an entry whose canonical path falls
                        // outside it aborts the restore with an IOException.
                        if (destCanonicalPath.startsWith(installCanonicalPath + File.separator)) {
                            try (FileOutputStream fos = new FileOutputStream(destFile)) {
                                int len;
                                // ZipInputStream.read returns -1 at the end of the current entry,
                                // so this copies exactly one entry.
                                while ((len = zis.read(buffer)) > 0) {
                                    fos.write(buffer, 0, len);
                                }
                            }
                            replacedEntries.remove(zipEntry.getName());
                        } else {
                            throw new IOException("File is outside of the target dir: " + zipEntry.getName());
                        }
                    } else {
                        if (!destFile.mkdirs() && !destFile.exists()) {
                            throw new IOException("Cannot create directory " + destFile.getAbsolutePath());
                        }
                    }
                }
                zipEntry = zis.getNextEntry();
            }
            zis.closeEntry();
            System.out.println("Backup restored.");
        }
    }

    /**
     * Sets the Controller URL from the first source that gives one: the value after "-url", then a
     * lookup using "-sscurl" with "-ssctoken", then scancentral.properties. An option only counts
     * if a value follows it; indexOf uses its first occurrence.
     */
    private static void setUpControllerUrl(InstallerUtil installerUtil, List<String> cmdOptions) throws InstallationException {
        int ctrlUrlOptionPosition = cmdOptions.indexOf("-url");

        if (ctrlUrlOptionPosition != -1 && ctrlUrlOptionPosition < cmdOptions.size()-1) {
            installerUtil.setCtrlUrl(cmdOptions.get(ctrlUrlOptionPosition + 1));
        }

        if (installerUtil.getCtrlUrl() == null) {
            // No -url option given: try to get the Controller URL from SSC
            int sscUrlPosition = cmdOptions.indexOf("-sscurl");

            String sscUrl = null;
            String sscToken = null;
            if (sscUrlPosition != -1 && sscUrlPosition < cmdOptions.size()-1) {
                log.info("Getting controller URL from SSC...");
                System.out.println("Getting controller URL from SSC...");

                sscUrl = cmdOptions.get(sscUrlPosition + 1);
                if (sscUrl != null) {
                    int sscTokenPosition = cmdOptions.indexOf("-ssctoken");
                    if (sscTokenPosition != -1 && sscTokenPosition < cmdOptions.size()-1) {
                        sscToken = cmdOptions.get(sscTokenPosition + 1);
                    }
                    // "-sscurl" given without a "-ssctoken" value is an error; setup failure
                    // handling in updateClient decides how serious.
                    if (sscToken == null) {
                        throw new InstallationException("Missing ssctoken value");
                    }
                    installerUtil.applyCtrlUrlFromSsc(sscUrl, sscToken);
                }
            }
        }

        // Controller URL still not set (because -url, -sscurl or -ssctoken options have not been specified).
        // Try to read URL from scancentral.properties file.
        if (installerUtil.getCtrlUrl() == null && !isPackageCommand(cmdOptions)) {
            Properties props = new Properties();
            File propsFile = new File(CloudscanPathUtil.getConfigDir(), SCANCENTRAL_PROP_FILE);

            // A missing file is ignored without a message. A file that cannot be read is reported,
            // and the URL stays unset.
            try(FileInputStream fis = new FileInputStream(propsFile)) {
                log.debug(String.format("Loading Controller URL from %s", propsFile.getAbsolutePath()));
                props.load(fis);
                String value = props.getProperty(URL_PROP_KEY);
                if (value != null && !value.isEmpty()) {
                    log.info(String.format("Controller URL %s found in %s", value, SCANCENTRAL_PROP_FILE));
                    System.out.println(String.format("Controller URL %s found in %s", value, SCANCENTRAL_PROP_FILE));
                    installerUtil.setCtrlUrl(value);
                }
            } catch (FileNotFoundException ignored) {
            } catch (IOException e) {
                log.error("Cannot parse " + propsFile.getAbsolutePath(), e);
                System.out.println("Cannot parse " + propsFile.getAbsolutePath());
            }
        }
    }

    /**
     * Creates the marker and writes the version before extracting, so an interrupted extraction
     * can be resumed on the next start. If either step fails, it only warns.
     */
    private static void installUpdates(InstallerUtil installerUtil, File updateZip, Set<String> replacedFiles, String version, boolean installationBroken) throws InstallationException {
        if (!updateMarkerFile.exists()) {
            try {
                updateMarkerFile.createNewFile();
            } catch (IOException e) {
                log.warn("Cannot create update marker file. Client update status might be lost if the update process fails.");
                System.out.println("[Warning] Cannot create update marker file. Client update status might be lost if the update process fails.");
            }
        }

        if (updateMarkerFile.exists()) {
            log.debug("Write version requested for update into marker file.");
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(updateMarkerFile))) {
                bw.write(version);
            } catch (IOException e) {
                log.warn("Cannot write version into update marker file. Client update status might be lost if the update process fails.");
                System.out.println("[Warning] Cannot write version into update marker file. Client update status might be lost if the update process fails.");
            }
        }

        try {
            System.out.println("Extracting updates...");
            // Adds each replaced entry name to replacedFiles while extracting, which is what
            // restoreBackUp and the finally block rely on.
            installerUtil.installUpdates(updateZip, scancentralInstallRoot, replacedFiles);
            log.info("Updates installed.");
            System.out.println("Updates installed.");
        } finally {
            // If nothing was replaced on a first attempt, the install is unchanged, so the marker
            // is removed even when extraction threw. If files were replaced, or a broken install
            // is being retried, the marker stays until the caller decides.
            if (replacedFiles.isEmpty() && !installationBroken) {
                removeUpdateMarkerFile();
            }
        }
    }

    /**
     * Zips Core and bin from the install root into a file named with a
     * year-month-day-hour-minute-second timestamp. Failures become InstallationException, which
     * stops the update before any extraction.
     */
    private static File createBackUp() throws InstallationException {
        String[] folders = new String[]{"Core", "bin"};
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");
        File backupZip = new File(scancentralInstallRoot, "scancentral_backup_" + dtf.format(LocalDateTime.now()) + ".zip");
        System.out.println("Creating backup in " + backupZip.getAbsolutePath() + " ...");
        try {
            try (FileOutputStream fos = new FileOutputStream(backupZip);
                 ZipOutputStream zipOut = new ZipOutputStream(fos)) {
                for (String dir : folders) {
                    File fileToZip = new File(scancentralInstallRoot, dir);
                    zipFile(fileToZip, fileToZip.getName(), zipOut);
                }
                log.info("Backup created at " + backupZip.getAbsolutePath());
                System.out.println("Backup created.");
                return backupZip;
            }
        } catch (IOException e) {
            throw new InstallationException("Error creating backup.", e);
        }
    }

    /**
     * Recurses into directories and writes one entry per regular file, named by its path under the
     * starting folder. For example, install/bin/sub/a.jar is stored as "bin/sub/a.jar".
     * Directories themselves get no entries, so empty ones are not stored.
     */
    private static void zipFile(File fileToZip, String fileName, ZipOutputStream zipOut) throws IOException {
        if (fileToZip.isDirectory()) {
            File[] children = fileToZip.listFiles();
            for (File childFile : children) {
                zipFile(childFile, fileName + "/" + childFile.getName(), zipOut);
            }
            return;
        }
        try (FileInputStream fis = new FileInputStream(fileToZip)) {
            ZipEntry zipEntry = new ZipEntry(fileName);
            zipOut.putNextEntry(zipEntry);

            byte[] bytes = new byte[1024];
            int length;
            // FileInputStream.read returns -1 at end of file, which ends the copy.
            while ((length = fis.read(bytes)) >= 0) {
                zipOut.write(bytes, 0, length);
            }
        }
    }

    private static boolean isWorkerCommand(List<String> cmd) {
        return containsAction(cmd, "worker");
    }

    private static boolean isPackageCommand(List<String> cmd) {
        return containsAction(cmd, "package");
    }

    /**
     * Matches the action at any position in the arguments, case-sensitively. For example, ["-url",
     * "x", "worker"] is a worker command.
     */
    private static boolean containsAction(List<String> cmd, String action) {
        for (String arg : cmd) {
            if(allActions.contains(arg) && arg.equals(action)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing token becomes an empty string, with a warning. If a pwtool keys file is
     * configured, the token is decoded with its trimmed path. If decoding fails, the error is
     * printed and the undecoded value is returned.
     */
    private static String getAuthToken(Properties props, String propName) {
        String token = props.getProperty(propName);
        if (token == null) {
            log.warn(String.format("Cannot find %s property.\nEmpty token will be applied.", propName));
            System.out.printf("Cannot find %s property.\nEmpty token will be applied.%n", propName);
            token = "";
        }
        String pwtoolFile = props.getProperty(PropertyKeys.PWTOOL_KEYS_FILE);
        if (StringUtils.isNotBlank(pwtoolFile)) {
            AuthTokenDecoder decoder = new AuthTokenDecoder(pwtoolFile.trim());

            try {
                token = decoder.decodeAuthToken(token);
            } catch (Exception e) {
                log.error(String.format("Error decoding %s.", propName), e);
                System.out.println(String.format("Error decoding %s. %s", propName, e.getMessage()));
            }
        }

        return token;
    }
}
