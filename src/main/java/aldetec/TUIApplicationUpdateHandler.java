/*
 * Text-only update handler: when a newer version is reported, it logs a message framed by dashed
 * lines with the download site, both versions and an install note, as a NEW_VERSION_FOUND result;
 * it never prompts, downloads or installs.
 */
package aldetec;

@SuppressWarnings("javadoc")
public class TUIApplicationUpdateHandler extends AbstractUpdateHandler {

    public TUIApplicationUpdateHandler() {
    }

    public TUIApplicationUpdateHandler(boolean silent) {
        super(silent);
    }

    public TUIApplicationUpdateHandler(String applicationName, String applicationCurrentVersion, ApplicationState applicationState, boolean silent, boolean testMode) {
        super(applicationName, applicationCurrentVersion, applicationState, silent, testMode);
    }

    @Override
    protected void handleNewVersion() {
        String applicationName = getApplicationName();
        String applicationCurrentVersion = getApplicationCurrentVersion();
        ApplicationState applicationState = getApplicationState();
        String newestVersion = getNewestVersion();
        String downloadSiteUrl = calculateDownloadSiteUrl();
        String notInstalledString;
        // Only NOT_INSTALLED adds a note; INSTALLED and NOT_INSTALLABLE produce the same message.
        switch (applicationState) {
            case INSTALLED ->
                    notInstalledString = "";
            case NOT_INSTALLED ->
                    notInstalledString = " This application is not installed";
            case NOT_INSTALLABLE ->
                    notInstalledString = "";
            default ->
                throw new RuntimeException("Unknown applicationState " + applicationState);
        }
        // For NOT_INSTALLED the version line ends with: New version: "x". This application is not
        // installed)
        logResult("\n------\n"
                + "A new version of " + applicationName + " is available.\n"
                + "It can be downloaded from \"" + downloadSiteUrl + "\".\n"
                + "(Current version: \"" + applicationCurrentVersion + "\". New version: \"" + newestVersion + "\"." + notInstalledString + ")\n"
                + "------\n\n", UpdateCheckResult.NEW_VERSION_FOUND);
    }
}
