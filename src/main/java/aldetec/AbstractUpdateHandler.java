/*
 * Runs one update check on its own thread. run downloads the newest version text from the site
 * under the static domain and compares it part by part with the current version. It then either
 * records NO_NEW_VERSION_FOUND or, once the readyToHandleNewVersion gate opens, hands control to
 * the subclass's handleNewVersion. Any RuntimeException on that path is recorded as FAILED. Set
 * domain before start, and join before reading the result.
 */
package aldetec;

import arcommon.Util;
import arcommon.net.NetUtil;

@SuppressWarnings("javadoc")
public abstract class AbstractUpdateHandler extends Thread {

    /**
     * Shared by every handler. getDomainBase appends the name straight after it, so it needs a
     * trailing slash.
     */
    public static String domain;
    public static String defaultApplicationName;
    public static String defaultApplicationCurrentVersion;
    /**
     * These defaults feed only the two short constructors and are read when those run.
     */
    public static ApplicationState defaultApplicationState = ApplicationState.NOT_INSTALLED;
    private String applicationName;
    private String applicationCurrentVersion;
    private ApplicationState applicationState;
    private boolean silent;
    private boolean testMode;
    private String newestVersion;
    private UpdateCheckResult updateCheckResult;
    private final StringBuffer log = new StringBuffer();

    public AbstractUpdateHandler() {
        this(false);
    }

    public AbstractUpdateHandler(boolean silent) {
        this(defaultApplicationName, defaultApplicationCurrentVersion, defaultApplicationState, silent, false);
    }

    public AbstractUpdateHandler(String applicationName, String applicationCurrentVersion, ApplicationState applicationState, boolean silent, boolean testMode) {
        init(applicationName, applicationCurrentVersion, applicationState, silent, testMode);
    }

    /**
     * Called from the constructor, so an override runs before the subclass's own field
     * initializers.
     */
    protected void init(String applicationName, String applicationCurrentVersion,
            ApplicationState applicationState, boolean silent, boolean testMode) {
        this.applicationName = applicationName;
        this.applicationCurrentVersion = applicationCurrentVersion;
        this.applicationState = applicationState;
        this.silent = silent;
        this.testMode = testMode;
    }

    @Override
    public void run() {
        try {
            // Encoding turns the space into %20. trim drops a trailing newline, so "1.10\n"
            // compares as "1.10".
            newestVersion = NetUtil.downloadContentOf(NetUtil.encodeUrlMyVariant(getDomainBase() + "Newest version.txt")).trim();
            if (!isNewer(newestVersion, applicationCurrentVersion)) {
                noNewVersionFound();
                return;
            }
            // Polled every 100 ms on this thread with no time limit.
            while (!readyToHandleNewVersion()) {
                Util.sleep(100);
            }
            handleNewVersion();
        } catch (RuntimeException e) {
            logResult("The update check of " + applicationName + " failed: " + e.getMessage() + "\n", UpdateCheckResult.FAILED);
        }
    }

    /**
     * Parts are compared as numbers from the left, with missing parts counted as 0. So "1.10"
     * beats "1.9" at 10 vs 9, and "1.10" vs "1.10.0" ties, giving false. A non-numeric part throws
     * NumberFormatException, which run records as FAILED, but only if the loop reaches that part:
     * "2.x" vs "1.0" returns true at the first part.
     */
    private static boolean isNewer(String version, String otherVersion) {
        String[] parts = version.split("\\.");
        String[] otherParts = otherVersion.split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            long difference = (i < parts.length ? Long.parseLong(parts[i]) : 0) - (i < otherParts.length ? Long.parseLong(otherParts[i]) : 0);
            if (difference != 0) {
                return difference > 0;
            }
        }
        return false;
    }

    protected boolean readyToHandleNewVersion() {
        return true;
    }

    protected abstract void handleNewVersion();

    void noNewVersionFound() {
        logResult("No new version of " + applicationName + " found (newest version: \"" + newestVersion + "\").", UpdateCheckResult.NO_NEW_VERSION_FOUND);
    }

    public String getDomainBase() {
        // For domain "D/", name "App" and test mode, this gives "D/App/Test/".
        return domain + applicationName + "/" + (testMode ? "Test/" : "");
    }

    public String calculateDownloadSiteUrl() {
        return NetUtil.encodeUrlMyVariant(getDomainBase());
    }

    public void setProgress(String progress) {
        logLine(progress);
    }

    public void logLine(String line) {
        log.append(line).append('\n');
    }

    public String getLog() {
        return log.toString();
    }

    public void logResult(String message, UpdateCheckResult updateCheckResult) {
        this.updateCheckResult = updateCheckResult;
        logLine(message);
        // NEW_VERSION_FOUND is printed even in silent mode.
        if (!silent || updateCheckResult == UpdateCheckResult.NEW_VERSION_FOUND) {
            System.out.println(message);
        }
    }

    public UpdateCheckResult getUpdateCheckResult() {
        return updateCheckResult;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getApplicationCurrentVersion() {
        return applicationCurrentVersion;
    }

    public ApplicationState getApplicationState() {
        return applicationState;
    }

    public String getNewestVersion() {
        return newestVersion;
    }
}
