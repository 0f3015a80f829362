/*
 * Builds GET requests from a Controller base URL and one token header, sends them through open,
 * and turns the answers into UpdateInfo objects, temporary zip files, checksum verdicts or
 * extracted files. Setup comes first and is then shared by every request: the URL (given, or
 * fetched with applyCtrlUrlFromSsc), the token with its header, the proxy and the timeout. A
 * refused token surfaces as AuthenticationException, and other request failures as
 * InstallationException whose message starts with the step's description.
 */
package com.renriza.scancentral.installer;

import com.renriza.cloud.cli.util.PropertyKeys;
import com.renriza.cloud.shared.util.UpdateType;
import com.renriza.cloud.shared.util.Version;
import com.renriza.scancentral.launcher.InstallationException;
import com.renriza.scancentral.launcher.UpdateInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;

/**
 * Talks to the Controller (and to SSC for the Controller URL) and installs client packages.
 * Every Controller request carries the token last set, in the header for its kind of token.
 * The Controller answers an update check or an install query as properties: updateType and,
 * unless it is NONE, version.
 */
public class InstallerUtil {
    /**
     * Header names for the two kinds of token; whichever setter ran last decides the header every
     * later Controller request carries.
     */
    private static final String CLIENT_TOKEN_HEADER = "fortify-client";
    private static final String WORKER_TOKEN_HEADER = "fortify-worker";

    /**
     * Must be set before any Controller request, since openCtrl builds every URL from it.
     */
    private String ctrlUrl;
    /**
     * Null until a token setter runs; open then sends no token header at all.
     */
    private String tokenHeader;
    private String token;
    /**
     * NO_PROXY makes openConnection connect directly and ignore any system-wide proxy selection.
     */
    private Proxy proxy = Proxy.NO_PROXY;
    /**
     * Stays 0 unless setUpTimeout finds the property; the same value serves as connect and read
     * timeout.
     */
    private int timeoutMillis;

    public String getCtrlUrl() {
        return ctrlUrl;
    }

    public void setCtrlUrl(String ctrlUrl) {
        this.ctrlUrl = StringUtils.removeEnd(ctrlUrl, "/");
    }

    public void setClientToken(String token) {
        // Header and token are set together, so a request never carries one kind of token under
        // the other kind's header.
        this.tokenHeader = CLIENT_TOKEN_HEADER;
        this.token = token;
    }

    public void setWorkerToken(String token) {
        this.tokenHeader = WORKER_TOKEN_HEADER;
        this.token = token;
    }

    /**
     * No proxy is used unless proxy_host is set.
     */
    public void setUpProxy(Properties properties) throws InstallationException {
        String host = properties.getProperty(PropertyKeys.PROXY_HOST);
        if (StringUtils.isNotBlank(host)) {
            // Once a host is set the port is required: a missing proxy_port reaches getNumber as
            // null and fails as "Property proxy_port is not a number: null". The host is trimmed
            // here, and the port text in getNumber.
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host.trim(), getNumber(properties, PropertyKeys.PROXY_PORT)));
        }
    }

    /**
     * Without a timeout property, requests wait as long as the JDK does.
     */
    public void setUpTimeout(Properties properties) throws InstallationException {
        if (properties.getProperty(PropertyKeys.TIMEOUT) != null) {
            // Seconds become milliseconds: timeout=10 gives 10000. A value that is present but not
            // numeric, such as "soon", fails the setup instead of being ignored.
            timeoutMillis = getNumber(properties, PropertyKeys.TIMEOUT) * 1000;
        }
    }

    private static int getNumber(Properties properties, String key) throws InstallationException {
        String value = properties.getProperty(key);
        try {
            // trimToEmpty turns null into "", so a missing key fails like a malformed one, while "
            // 8080 " is accepted as 8080.
            return Integer.parseInt(StringUtils.trimToEmpty(value));
        } catch (NumberFormatException e) {
            // The raw value is quoted, so the user sees exactly what to correct.
            throw new InstallationException(String.format("Property %s is not a number: %s", key, value), e);
        }
    }

    public void applyCtrlUrlFromSsc(String sscUrl, String sscToken) throws InstallationException {
        String what = "Getting the Controller URL from SSC";
        // Authenticates with a bearer token instead of the Controller token header; the body is
        // the Controller URL as plain text.
        try (InputStream in = open(StringUtils.removeEnd(sscUrl, "/") + "/api/v1/scancentral/ctrl-url", "Authorization", "Bearer " + sscToken, what)) {
            // Trimming drops a trailing newline, and setCtrlUrl then drops a trailing slash, so
            // later Controller paths join cleanly.
            setCtrlUrl(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
        } catch (IOException e) {
            // InstallationException and AuthenticationException from open are not IOExceptions and
            // pass through unwrapped; their messages begin with the same step description.
            throw new InstallationException(what + " failed.", e);
        }
    }

    /**
     * A null clientVersion is left out of the request, and the Controller takes it as the oldest.
     */
    public UpdateInfo checkForUpdates(boolean force, String clientVersion, boolean isStandalone) throws InstallationException {
        // Example: force false, standalone true and version "1.0.0" give
        // "update/check?force=false&standalone=true&version=1.0.0", with versionParam supplying
        // the ampersand.
        return getUpdateInfo("update/check?force=" + force + "&standalone=" + isStandalone + versionParam("version", clientVersion), "Update check");
    }

    /**
     * A null scaVersion asks for the newest client.
     */
    public UpdateInfo getClientVersionForInstallation(String scaVersion) throws InstallationException {
        // With scaVersion null, versionParam adds nothing and the path is just "update/install?".
        return getUpdateInfo("update/install?" + versionParam("scaVersion", scaVersion), "Client version query");
    }

    public File downloadUpdates(String version) throws InstallationException {
        String what = "Download of client " + version;
        try (InputStream in = openCtrl("update/download?" + versionParam("version", version), what)) {
            // createTempFile already creates the empty file, which is why the copy below needs
            // REPLACE_EXISTING.
            File file = File.createTempFile("scancentral-" + version + "-", ".zip");
            // The file is removed when the JVM exits, so callers must finish with it in the same
            // run.
            file.deleteOnExit();
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return file;
        } catch (IOException e) {
            throw new InstallationException(what + " failed.", e);
        }
    }

    /**
     * True when the SHA-256 of the file is the checksum the Controller gives for the version.
     */
    public boolean verifyChecksum(File file, String version) throws InstallationException {
        String what = "Checksum of client " + version;
        try (InputStream in = openCtrl("update/checksum?" + versionParam("version", version), what)) {
            // The Controller's answer is taken as hex text; trimming drops a trailing newline.
            String expected = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            // Reads the whole zip into memory before hashing it.
            byte[] actual = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()));
            // Hex case does not matter, and a mismatch returns false rather than throwing, so the
            // caller decides what a bad download means.
            return HexFormat.of().formatHex(actual).equalsIgnoreCase(expected);
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new InstallationException(what + " failed.", e);
        }
    }

    public void installUpdates(File updateZip, String installRoot) throws InstallationException {
        // Passes a fresh set, so the names of replaced files are not kept.
        installUpdates(updateZip, installRoot, new HashSet<>());
    }

    /**
     * Each entry that overwrites an existing file is added to replacedFiles before it is written,
     * under its slash-separated entry name.
     */
    public void installUpdates(File updateZip, String installRoot, Set<String> replacedFiles) throws InstallationException {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(updateZip))) {
            // Canonical paths resolve ".." and symbolic links, so the check below compares where
            // each file would really land.
            String rootCanonicalPath = new File(installRoot).getCanonicalPath();
            for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
                File destFile = new File(installRoot, entry.getName());
                // The separator in the prefix matters: with root /opt/app, entry "../app2/x"
                // resolves to /opt/app2/x, which starts with "/opt/app" but not with "/opt/app/".
                // An escaping entry stops the whole extraction, and entries before it stay
                // written.
                if (!destFile.getCanonicalPath().startsWith(rootCanonicalPath + File.separator)) {
                    throw new IOException("File is outside of the target dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    // Directory entries are created even if they already exist, and they are never
                    // recorded as replaced.
                    Files.createDirectories(destFile.toPath());
                } else if (!isFileIgnored(destFile, destFile.getName())) {
                    if (destFile.exists()) {
                        // Recorded before the copy, so a caller holding the set also knows of a
                        // file whose copy failed halfway; files new to the install are not
                        // recorded.
                        replacedFiles.add(entry.getName());
                    }
                    // A zip need not list parent directories before their files, so each file
                    // creates its own.
                    Files.createDirectories(destFile.getParentFile().toPath());
                    // Copies only the current entry's bytes, because the ZipInputStream stops at
                    // the end of each entry.
                    Files.copy(zis, destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    // Zip entries keep no file modes: the start scripts are made runnable again.
                    if (entry.getName().startsWith("bin/")) {
                        destFile.setExecutable(true);
                    }
                }
            }
        } catch (IOException e) {
            throw new InstallationException("Error extracting " + updateZip.getAbsolutePath() + " into " + installRoot, e);
        }
    }

    /**
     * An ignored entry is not extracted. entryName is the bare file name of the entry.
     */
    public boolean isFileIgnored(File destinationFile, String entryName) {
        // Returns false, so every file entry is extracted; isFileIgnored is consulted only for
        // files, and only an override in a subclass can skip some and leave the existing file in
        // place.
        return false;
    }

    private UpdateInfo getUpdateInfo(String path, String what) throws InstallationException {
        Properties answer = new Properties();
        try (InputStream in = openCtrl(path, what)) {
            // The answer is in properties format, for example "updateType=OPTIONAL" and
            // "version=1.1.0" on separate lines.
            answer.load(in);
        } catch (IOException e) {
            throw new InstallationException(what + " failed.", e);
        }
        String version = answer.getProperty("version");
        try {
            // "updateType=NONE" with no version gives UpdateInfo(NONE, null), and an empty version
            // is treated like a missing one. A missing updateType becomes "" and fails in valueOf.
            return new UpdateInfo(UpdateType.valueOf(answer.getProperty("updateType", "")), StringUtils.isEmpty(version) ? null : new Version(version));
        } catch (IllegalArgumentException e) {
            // valueOf is case-sensitive, so "none" is as unknown as a missing type.
            throw new InstallationException(what + " failed: unknown update type in the Controller's answer.", e);
        }
    }

    private static String versionParam(String name, String version) {
        // URL-encodes the value, so "1.0 beta" becomes "1.0+beta". A null version yields "", which
        // leaves the parameter out entirely.
        return version == null ? "" : "&" + name + "=" + URLEncoder.encode(version, StandardCharsets.UTF_8);
    }

    private InputStream openCtrl(String path, String what) throws InstallationException {
        // Uses whichever token header was set last; with none set, tokenHeader is null and open
        // adds no header.
        return open(ctrlUrl + "/" + path, tokenHeader, token, what);
    }

    /**
     * Sends a GET through the configured proxy and timeout, and returns the body of a 200 answer.
     */
    private InputStream open(String url, String headerName, String headerValue, String what) throws InstallationException {
        try {
            // The proxy chosen in setUpProxy applies here, and NO_PROXY means a direct connection.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            if (headerName != null) {
                connection.setRequestProperty(headerName, headerValue);
            }
            // getResponseCode sends the request; it throws IOException only when no HTTP answer
            // arrives, as on a refused connection or a timeout.
            int status = connection.getResponseCode();
            // 401 and 403 get their own exception type, so callers can tell a wrong token from
            // other failures.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new AuthenticationException(String.format("%s failed: %s refused the token (HTTP %d).", what, url, status));
            }
            // Any status other than 200, 401 or 403, including 204, counts as a failure.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new InstallationException(String.format("%s failed: %s answered HTTP %d.", what, url, status));
            }
            // The caller must close the returned stream; each caller here does so with
            // try-with-resources.
            return connection.getInputStream();
        } catch (IOException e) {
            // The two exceptions thrown above are not IOExceptions, so only network failures reach
            // this catch and get the "cannot connect" text.
            throw new InstallationException(String.format("%s failed: cannot connect to %s.", what, url), e);
        }
    }
}
