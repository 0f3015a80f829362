package com.renriza.cloud.cli.util;

/**
 * Names of the keys in client.properties and worker.properties, and of the system property that
 * tells the client its properties file.
 */
public class PropertyKeys {
    public static final String CLIENT_AUTH_TOKEN = "client_auth_token";
    public static final String WORKER_AUTH_TOKEN = "worker_auth_token";
    public static final String PWTOOL_KEYS_FILE = "pwtool_keys_file";
    public static final String SCA_PATH = "sca_path";
    public static final String PROXY_HOST = "proxy_host";
    /**
     * Must parse as an int once proxy_host is set, or the installer stops with an
     * InstallationException.
     */
    public static final String PROXY_PORT = "proxy_port";
    /** Connect and read timeout of every Controller and SSC request, in seconds. */
    public static final String TIMEOUT = "timeout";
    /**
     * This is a system property name, not a key inside the properties files.
     */
    public static final String SCANCENTRAL_PROP_FILE = "scancentral.properties.file";
}
