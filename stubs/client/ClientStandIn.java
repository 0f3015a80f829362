package standin;

/**
 * Stand-in for the ScanCentral client program (scancentral-cli-exe.jar) that the launcher starts:
 * it prints its version, its arguments and its properties file, and does nothing else.
 * "worker" keeps running until the process is stopped, like a sensor.
 */
public class ClientStandIn {
    public static void main(String[] args) throws InterruptedException {
        if (args.length == 0) {
            System.err.println("usage: scancentral [options] <action> [action options]");
            System.exit(2);
        }
        System.out.println("client stand-in " + ClientStandIn.class.getPackage().getImplementationVersion());
        System.out.println("arguments: " + String.join(" ", args));
        System.out.println("properties file: " + System.getProperty("scancentral.properties.file"));
        if (java.util.Arrays.asList(args).contains("worker")) {
            System.out.println("worker running, pid " + ProcessHandle.current().pid());
            Thread.sleep(Long.MAX_VALUE);
        }
    }
}
