/*
 * Command-line installer that downloads a ScanCentral client from a Controller and sets it up as a
 * Client or a Sensor. main parses and checks the options, creates the destination directory, and
 * then branches on -sca: with it, the SCA version is read and used to pick a matching client;
 * without it, a standalone client is installed. install asks InstallerUtil which version to use,
 * downloads it, checks its checksum and unpacks it, then writes the token and SCA path into the
 * properties file. Most failures go through exitWithError, which ends the JVM, so code after those
 * calls runs only on success.
 */
package com.renriza.scancentral.installer;

import com.renriza.cloud.cli.util.LoggerUtil;
import com.renriza.cloud.cli.util.ProcessRunner;
import com.renriza.cloud.cli.util.PropertyKeys;
import com.renriza.cloud.cli.util.ScaVersionParser;
import com.renriza.cloud.shared.util.UpdateType;
import com.renriza.integration.pwtool.PasswordTool;
import com.renriza.scancentral.launcher.InstallationException;
import com.renriza.scancentral.launcher.UpdateInfo;
import com.renriza.scancentral.util.LauncherVersionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Installer {
    /**
     * Stays null until initLogging assigns it, and printInfo, printError and both exitWithError
     * overloads dereference it, so initLogging must be the first call in main.
     */
    private static Logger log;
    /**
     * Both groups are required, and each admits at most one of its options: exactly one of -client
     * or -sensor, and exactly one of -url or -sscurl. collectOptions fills them from the CmdOption
     * constants.
     */
    private static final OptionGroup clientTypeGroup = new ShortDescriptionOptionGroup(true);
    private static final OptionGroup connectionGroup = new ShortDescriptionOptionGroup(true);

    /**
     * Each constant pairs a commons-cli Option with an optional OptionGroup. collectOptions adds
     * options that have a group through that group and adds the others directly to Options.
     */
    private enum CmdOption {
        scaPathOption(Option.builder("sca")
                .longOpt("sca-path")
                .hasArg()
                .argName("path")
                .desc("Specify path to SCA the ScanCentral client will be working with")
                .build()),
        clientOption(clientTypeGroup, Option.builder("client")
                .desc("Install and configure ScanCentral as a Client to initiate scans")
                .build()),
        sensorOption(clientTypeGroup, Option.builder("sensor")
                .desc("Install and configure ScanCentral as a Sensor")
                .build()),
        /**
         * The token is required for both install types; setAuthToken and updateClientProperties
         * decide whether it is a client or a worker token.
         */
        tokenOption(Option.builder("token")
                .hasArg()
                .argName("token")
                .desc("Specify client_auth_token for Client installation or worker_auth_token for Sensor installation")
                .required()
                .build()),
        urlOption(connectionGroup, Option.builder("url")
                .longOpt("ctrl-url")
                .hasArg()
                .argName("url")
                .desc("Specify Controller URL")
                .build()),
        sscUrlOption(connectionGroup, Option.builder("sscurl")
                .longOpt("ssc-url")
                .hasArg()
                .argName("url")
                .desc("Specify SSC URL")
                .build()),
        sscTokenOption(Option.builder("ssctoken")
                .longOpt("ssc-token")
                .hasArg()
                .argName("token")
                .desc("Specify SSC connection token")
                .build()),
		/**
		 * Required, so createInstallationDir can rely on getOptionValue returning a path.
		 */
		installationPathOption(Option.builder("dest")
				.longOpt("install-path")
				.required()
				.hasArg()
				.argName("path")
                .desc("Specify directory to install ScanCentral to")
                .build()),
        pwtoolFileOption(Option.builder("pwtool")
                .longOpt("pwtool-key-file")
                .hasArg()
                .argName("path")
                .desc("Specify location of pwtool key file for token encoding. If file doesn't exist a new one will be created")
                .build());

        private final Option option;
        private final OptionGroup optionGroup;

        /**
         * Used for options that belong to no group; the group stays null, and collectOptions
         * relies on that null.
         */
        CmdOption(Option option) {
            this(null, option);
        }

        CmdOption(OptionGroup optionGroup, Option option) {
            this.option = option;
            this.optionGroup = optionGroup;
        }

        /**
         * Returns the short name, such as "sca", which serves as the lookup key for every
         * hasOption and getOptionValue call on the parsed CommandLine.
         */
        public String getOpt() {
			return option.getOpt();
		}
    }

    public static void main(String[] arguments) {
        initLogging();
        // If parsing fails, System.exit ends the process after the help is printed, so a null
        // commandLine never reaches createInstallationDir.
        CommandLine commandLine = null;
        Options options = collectOptions();
        try {
            commandLine = initializeCommandLineOptionsParser(arguments, options);
        } catch (ParseException e) {
            printHelp(options, e);

            // it's ok, when help is printed for a user
            System.exit(1);
        }

        String installDir = null;
        try {
            installDir = createInstallationDir(commandLine);
        } catch (InstallationException e) {
            exitWithError(e);
        }
        // A Sensor cannot reach the else branch, because the parser rejects -sensor without -sca;
        // the standalone path is therefore only taken for -client.
        if (commandLine.hasOption(CmdOption.scaPathOption.getOpt())) {
            installScanCentralForSca(installDir, commandLine);
        } else {
            installScanCentralStandaloneClient(installDir, commandLine);
        }
    }

    private static void installScanCentralForSca(String installDir, CommandLine commandLine) {
        String scaPath = commandLine.getOptionValue(CmdOption.scaPathOption.getOpt());
        try {
            System.out.println("Install ScanCentral for SCA from " + scaPath);
            printInfo("Retrieve version of SCA from " + scaPath);
            String scaVersion = getScaVersion(scaPath);
            // A blank parse result is fatal, because the version decides which client the
            // Controller offers.
            if (StringUtils.isBlank(scaVersion)) {
                exitWithError("Error retrieving SCA version.");
            }
            printInfo("Check for ScanCentral client compatible with SCA " + scaVersion);
            install(installDir, commandLine, scaVersion);
        } catch (InstallationException e) {
            exitWithError(e);
        }
    }

    private static void installScanCentralStandaloneClient(String installDir, CommandLine commandLine) {
        printInfo("No SCA specified. Install ScanCentral as a standalone client");
        printInfo("Check for latest available ScanCentral client version");
        // Passes null as the SCA version, which is the only difference from the SCA path besides
        // the messages.
        install(installDir, commandLine, null);
    }

    private static void install(String installDir, CommandLine commandLine, String scaVersion) {
        try {
            InstallerUtil installerUtil = new InstallerUtil();
            // The Controller URL and the token are set on the same InstallerUtil instance before
            // the version query and the download run on it.
            configureCtrlUrl(installerUtil, commandLine);
            setAuthToken(installerUtil, commandLine);
            UpdateInfo updateInfo = installerUtil.getClientVersionForInstallation(scaVersion);
            // exitWithError does not return, so the toString call below never sees a null version.
            if (updateInfo.getUpdateType() == UpdateType.NONE || updateInfo.getVersion() == null) {
                exitWithError("No available client version on Controller to be installed.");
            }
            String requestedVersion = updateInfo.getVersion().toString();
            printInfo(String.format("ScanCentral %s will be installed", requestedVersion));

            System.out.println("Downloading client...");
            File updateFile = installerUtil.downloadUpdates(requestedVersion);

            System.out.println("Verifying checksum...");
            // On a checksum mismatch the process exits before anything is unpacked, and no
            // properties file is written.
            if (installerUtil.verifyChecksum(updateFile, requestedVersion)) {
                System.out.println("Finished verifying checksum.");
                System.out.println("Installing client...");
                installerUtil.installUpdates(updateFile, installDir);
                printInfo("Client successfully installed.");
            } else {
                exitWithError("Downloaded ScanCentral client has invalid checksum.");
            }
            printInfo("Updating ScanCentral properties...");
            // A properties failure is not fatal: the client stays installed, and the user is told
            // to edit the file by hand.
            try {
                updateClientProperties(installDir, commandLine);
            } catch (InstallationException e) {
                printError("Error updating ScanCentral properties file. Properties must be configured manually.", e);
            }
            printInfo("ScanCentral installation finished.");
        } catch (InstallationException e) {
            exitWithError(e);
        }
    }

    private static void printInfo(String msg) {
        log.info(msg);
        System.out.println(msg);
    }

    private static void printHelp(Options options, ParseException e) {
        HelpFormatter help = new HelpFormatter();
        // The footer carries the parse error, for example "[ERROR] Missing required option
        // -ssctoken(--ssc-token)", and the last argument makes HelpFormatter also print a
        // generated usage line.
        help.setWidth(85);
        help.printHelp("java -jar scancentral-installer.jar",
                "Options:",
                options,
                "[ERROR] " + e.getMessage(), true);
    }

    private static void exitWithError(String message) {
        String msg = String.format("Installation error. %s", message);
        log.error(msg);
        System.err.println(msg);
        System.exit(1);
    }

    /**
     * The full stack trace goes only to the log. The console shows the message, or an empty suffix
     * when the exception has no message.
     */
    private static void exitWithError(Exception e) {
        log.error("Installation error.", e);
        System.err.println(String.format("Installation error. %s", e.getMessage() != null ? e.getMessage() : ""));
        System.exit(1);
    }

    /**
     * -client selects client.properties with the client token key; anything else, which the
     * required group makes -sensor, selects worker.properties with the worker token key. The file
     * under installDir/Core/config is loaded first so that keys already there survive, then the
     * token and the optional SCA path are set, and the whole file is written back.
     * Properties.store does not keep the original comments or key order.
     */
    private static void updateClientProperties(String installDir, CommandLine commandLine) throws InstallationException {
        String fileName;
        String tokenPropertyName;
        if (commandLine.hasOption(CmdOption.clientOption.getOpt())) {
            fileName = "client.properties";
            tokenPropertyName = PropertyKeys.CLIENT_AUTH_TOKEN;
        } else {
            fileName = "worker.properties";
            tokenPropertyName = PropertyKeys.WORKER_AUTH_TOKEN;
        }
        Path propertyPath = Paths.get(installDir, "Core", "config", fileName);
        Properties properties = new Properties();
        try (FileInputStream fis = new FileInputStream(propertyPath.toFile())) {
            properties.load(fis);
        } catch (FileNotFoundException e) {
            // valid situation, we will create a new file
            log.warn(propertyPath + " is not found. A new file will be created.");
        } catch (IOException e) {
            throw new InstallationException("Error configuring properties at " + propertyPath, e);
        }
        // The raw token from the command line; it is stored as given unless pwtool encoding
        // succeeds.
        String decodedToken = commandLine.getOptionValue(CmdOption.tokenOption.getOpt());
        if (commandLine.hasOption(CmdOption.pwtoolFileOption.getOpt())) {
            String pwtoolFilePath = commandLine.getOptionValue(CmdOption.pwtoolFileOption.getOpt());
            try {
                PasswordTool passwordTool = new PasswordTool(pwtoolFilePath, true);
                String encodedPassword = passwordTool.encodePassword(decodedToken);
                properties.setProperty(tokenPropertyName, encodedPassword);
                File pwtoolFile = new File(pwtoolFilePath);
                // The canonical path is absolute, so the stored key-file location does not depend
                // on the installer's working directory.
                String pwtoolFullFilePath = pwtoolFile.getCanonicalPath();
                properties.setProperty(PropertyKeys.PWTOOL_KEYS_FILE, pwtoolFullFilePath);
            } catch (Exception e) {
                printError(String.format("Error encoding %s. The plain text password will be saved, please run pwtool manually to generate encoded value.", tokenPropertyName), e);
                properties.setProperty(tokenPropertyName, decodedToken);
            }
        } else {
            properties.setProperty(tokenPropertyName, decodedToken);
        }
        if (commandLine.hasOption(CmdOption.scaPathOption.getOpt())) {
            properties.setProperty(PropertyKeys.SCA_PATH, commandLine.getOptionValue(CmdOption.scaPathOption.getOpt()));
        }
        // FileOutputStream creates the file if it is missing but not its parent directories. If
        // Core/config does not exist, the resulting FileNotFoundException is an IOException and
        // becomes an InstallationException.
        try (FileOutputStream fos = new FileOutputStream(propertyPath.toFile())) {
            properties.store(fos, "ScanCentral properties configured by ScanCentral installer");
        } catch (IOException e) {
            throw new InstallationException("Error configuring properties at " + propertyPath, e);
        }
    }

    private static void printError(String msg, Exception e) {
        log.error(msg, e);
        System.err.println(msg);
    }

	/**
	 * An existing directory is reused as is. Otherwise mkdirs creates it together with any missing
	 * parents. If the path names an existing regular file, isDirectory and mkdirs both return
	 * false, and the exception is thrown.
	 */
	private static String createInstallationDir(CommandLine commandLine) throws InstallationException {
		String path = commandLine.getOptionValue(CmdOption.installationPathOption.getOpt());
        File installationDir = new File(path);
		if (installationDir.isDirectory()) {
			log.info("Installation directory exists at " + path);
			return path;
		}
		if (installationDir.mkdirs()) {
			log.info("Installation directory created at " + path);
			return path;
		}
        throw new InstallationException("Cannot create installation directory at " + path);
	}

    private static void configureCtrlUrl(InstallerUtil installerUtil, CommandLine commandLine) throws InstallationException {
        // The parser already ensures that -sscurl comes with -ssctoken, and the connection group
        // excludes -url when -sscurl is given. The else branch is therefore reached only with -url
        // present, so its value is not null. A -ssctoken given together with -url is ignored.
        if (commandLine.hasOption(CmdOption.sscUrlOption.getOpt()) && commandLine.hasOption(CmdOption.sscTokenOption.getOpt())) {
            installerUtil.applyCtrlUrlFromSsc(
                    commandLine.getOptionValue(CmdOption.sscUrlOption.getOpt()),
                    commandLine.getOptionValue(CmdOption.sscTokenOption.getOpt())
            );
        } else {
            installerUtil.setCtrlUrl(commandLine.getOptionValue(CmdOption.urlOption.getOpt()));
        }
    }

    private static void setAuthToken(InstallerUtil installerUtil, CommandLine commandLine) {
        String token = commandLine.getOptionValue(CmdOption.tokenOption.getOpt());
        // The same token value goes to exactly one setter, depending on the install type.
        if (commandLine.hasOption(CmdOption.clientOption.getOpt())) {
            installerUtil.setClientToken(token);
        } else {
            installerUtil.setWorkerToken(token);
        }
    }

    /**
     * Runs the SCA executable with "-version". A non-zero exit code fails with the captured
     * stderr, and otherwise the captured stdout is handed to ScaVersionParser. The inner catch
     * covers reading that output, and the outer one covers starting or running the process.
     */
    private static String getScaVersion(String scaPath) throws InstallationException {
        ProcessRunner runner = new ProcessRunner(new String[]{scaPath, "-version"});
        try {
            int code = runner.execute();
            if (code != 0) {
                throw new InstallationException("SCA version command returned non-zero exit code with following output: " + runner.getStdErr());
            }
            try (Reader in = new StringReader(runner.getStdOut())) {
                ScaVersionParser parser = new ScaVersionParser();
                return parser.parse(in);
            } catch (IOException e) {
                throw new InstallationException("Error parsing SCA output to retrieve a version", e);
            }
        } catch (IOException e) {
            throw new InstallationException("Error running SCA to retrieve a version", e);
        }
    }

    private static void initLogging()  {
        String logDir;
        // An empty or missing log-dir property falls back to a default built from "scancentral"
        // and the launcher version. The chosen directory is written back as the property before
        // LogManager.getLogger is called, and debug level is turned on for every run.
        if (StringUtils.isEmpty(LoggerUtil.getLogDirProperty())) {
            logDir = LoggerUtil.getDefaultLogDir("scancentral", LauncherVersionUtil.getVersion());
        } else {
            logDir = LoggerUtil.getLogDirProperty();
        }
        LoggerUtil.setLogDirProperty(logDir);
        LoggerUtil.setDebugLogLevel(true);
        System.out.println(String.format("Log files will be stored in \"%s\" directory.", logDir));
        log = LogManager.getLogger(Installer.class);
        log.debug("Debug mode enabled");
    }

    /**
     * The HashSet ensures that each group is added to Options once, even though several constants
     * share it. Every option of a group is put into the group before the group is registered.
     */
    private static Options collectOptions() {
        Options cmdOptions = new Options();
        Set<OptionGroup> groups = new HashSet<>();
        // Add Options to a proper OptionGroup and keep track of groups
        for (CmdOption cmdOption : CmdOption.values()) {
            OptionGroup group = cmdOption.optionGroup;
            if (group != null) {
                group.addOption(cmdOption.option);
                groups.add(group);
            } else {
                cmdOptions.addOption(cmdOption.option);
            }
        }
        // Add OptionGroups to CommandLine Options object
        groups.forEach(cmdOptions::addOptionGroup);
        return cmdOptions;
    }

    private static CommandLine initializeCommandLineOptionsParser(String[] args, Options cmdOptions) throws ParseException {
        CommandLineParser parser = new DefaultParser();
        // stopAtNonOption is false, so an unknown option raises a ParseException instead of ending
        // option parsing.
        CommandLine commandLine = parser.parse(cmdOptions, args, false);
        // Cross-option rules that the groups cannot express: -sscurl needs -ssctoken, and -sensor
        // needs -sca. Both raise ParseException, so main prints the help and exits.
        if (commandLine.hasOption(CmdOption.sscUrlOption.getOpt()) && !commandLine.hasOption(CmdOption.sscTokenOption.getOpt())) {
            throw new ParseException(String.format("Missing required option -%s(--%s)", CmdOption.sscTokenOption.getOpt(), CmdOption.sscTokenOption.option.getLongOpt()));
        }
        if (commandLine.hasOption(CmdOption.sensorOption.getOpt()) && !commandLine.hasOption(CmdOption.scaPathOption.getOpt())) {
            throw new ParseException(String.format("Missing required option -%s(--%s). SCA path must be specified for Sensor installation", CmdOption.scaPathOption.getOpt(), CmdOption.scaPathOption.option.getLongOpt()));
        }
        return commandLine;
    }

    // custom OptionGroup with modified toString() that reflects short versions of options
    private static class ShortDescriptionOptionGroup extends OptionGroup {
        /**
         * The flag is passed to setRequired; both groups in this class are created with true.
         */
        public ShortDescriptionOptionGroup(boolean required) {
            setRequired(required);
        }

        @Override
        public String toString() {
            // For the client-type group this yields "[-client | -sensor]", with options listed in
            // the order getOptions returns them.
            String result = getOptions().stream()
                    .map(it -> "-" + it.getOpt())
                    .collect(Collectors.joining(" | "));
            return String.format("[%s]", result);
        }
    }
}
