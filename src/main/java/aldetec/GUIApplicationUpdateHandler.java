/*
 * Swing update handler: when a newer version is reported, it asks the user on the event dispatch
 * thread whether to open the download site (application not installed) or install now (installed).
 * On a yes to installing, it downloads an installer into the temp folder, starts it as a separate
 * java process with a lock file, then shuts the application's windows down. While
 * upgradeInProgress is set, setProgress also shows the messages in a progress dialog;
 * closeProgressDialog clears that flag. Shutdown escalates from close requests, to disposal after
 * forceDisposeOfAllFramesAndDialogsTimeout seconds, to System.exit after forceSystemExitTimeout
 * more seconds.
 */
package aldetec;

import arcommon.FileUtil;
import arcommon.ProcessUtil;
import arcommon.ReflectionUtil;
import arcommon.Util;
import arcommon.net.NetUtil;
import arcommon.ui.other.GUIUtil;
import arcommon.ui.window.SimpleProgressJDialog;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

@SuppressWarnings("javadoc")
public class GUIApplicationUpdateHandler extends AbstractUpdateHandler {

    public GUIApplicationUpdateHandler() {
    }

    public GUIApplicationUpdateHandler(boolean silent) {
        super(silent);
    }

    public GUIApplicationUpdateHandler(String applicationName, String applicationCurrentVersion, ApplicationState applicationState, boolean silent, boolean testMode) {
        super(applicationName, applicationCurrentVersion, applicationState, silent, testMode);
    }

    @Override
    protected void init(String applicationName, String applicationCurrentVersion,
            ApplicationState applicationState, boolean silent, boolean testMode) {
        // The base initialisation runs before the thread check, so a call from a non-event thread
        // still initialises the fields and then throws.
        super.init(applicationName, applicationCurrentVersion, applicationState, silent, testMode);
        // Call budget for readyToHandleNewVersion: with the post-decrement test, the calls that
        // see 900 down to 0 pass (901 calls) and the next one throws.
        readyTimeoutCount = 900;
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new RuntimeException("This must be run in the EventDispatchThread. (!SwingUtilities.isEventDispatchThread())");
        }
    }
    /**
     * Setting either timeout below to this value skips that forced shutdown stage entirely.
     */
    public static final int DONT_FORCE = 0;
    /**
     * Seconds, multiplied by 1000 in upgrade; static, so a change applies to every handler
     * instance.
     */
    public static int forceDisposeOfAllFramesAndDialogsTimeout = 20;
    public static int forceSystemExitTimeout = 20;

    /**
     * Shutdown stages in rising severity, each handled by shutdownApplication.
     */
    public enum FORCE_LEVEL {

        CLOSE_WINDOWS, DISPOSE_WINDOWS, SYSTEM_EXIT
    }
    /**
     * Milliseconds slept around creating and disposing the progress dialog.
     */
    public static int hackDelay = 100;
    private int readyTimeoutCount;
    /**
     * Once set to true it is never reset, so every later call reports ready.
     */
    private boolean ready;

    @Override
    protected boolean readyToHandleNewVersion() {
        // The counter is decremented on every call, including calls that go on to find a visible
        // window.
        if (readyTimeoutCount-- < 0) {
            throw new RuntimeException("Wait for ready timed out (readyTimeoutCount-- < 0)");
        }
        // Window lists are read on the event thread while the calling thread blocks until the scan
        // finishes.
        GUIUtil.runInEventThreadAndWait(new Runnable() {

            @Override
            public void run() {
                // Any visible frame, any visible window owned by a frame, or any visible ownerless
                // window counts as the application being ready.
                for (Frame frame : Frame.getFrames()) {
                    if (frame.isVisible()) {
                        ready = true;
                        return;
                    }
                    for (Window ownedWindow : frame.getOwnedWindows()) {
                        if (ownedWindow.isVisible()) {
                            ready = true;
                            return;
                        }
                    }
                }
                for (Window window : Frame.getOwnerlessWindows()) {
                    if (window.isVisible()) {
                        ready = true;
                        return;
                    }
                }
            }
        });
        if (ready) {
            Util.sleep(100);
        }
        return ready;
    }

    @Override
    protected void handleNewVersion() {
        String applicationName = getApplicationName();
        String applicationCurrentVersion = getApplicationCurrentVersion();
        ApplicationState applicationState = getApplicationState();
        String newestVersion = getNewestVersion();
        // Every state other than INSTALLED, such as NOT_INSTALLED or NOT_INSTALLABLE, takes the
        // browser path and never downloads an installer.
        if (applicationState != ApplicationState.INSTALLED) {
            String downloadSiteUrl = calculateDownloadSiteUrl();
            // No, Cancel or any other answer that is not YES is treated as declining.
            if (showYesNoCancelDialog("A new version of " + applicationName + " is available.\nIt can be downloaded from \"" + downloadSiteUrl + "\".\nDo you want to open it now?\n(Current version: \"" + applicationCurrentVersion + "\". New version: \"" + newestVersion + "\". This application is not installed)",
                    "New version of " + applicationName) != GUIUtil.YesNoDialogAnswer.YES) {
                logResult("New version found, but the user chose not to open the download site.",
                        UpdateCheckResult.NEW_VERSION_FOUND);
                return;
            }
            NetUtil.openBrowser(downloadSiteUrl);
            logResult("New version found, and the user chose to open the download site.",
                    UpdateCheckResult.NEW_VERSION_FOUND);
        } else {
            if (showYesNoCancelDialog("A new version of " + applicationName + " is available.\nDo you want to install it now?\n(Current version: \"" + applicationCurrentVersion + "\". New version: \"" + newestVersion + "\")",
                    "New version of " + applicationName) != GUIUtil.YesNoDialogAnswer.YES) {
                logResult("New version found, but the user chose not to install it.",
                        UpdateCheckResult.NEW_VERSION_FOUND);
                return;
            }
            upgrade();
        }
    }
    /**
     * Carries the dialog result from the event-thread runnable back to the waiting caller.
     */
    private GUIUtil.YesNoDialogAnswer answer;

    private GUIUtil.YesNoDialogAnswer showYesNoCancelDialog(final String question, final String title) {
        // Reaches only the base progress handling here, since no upgrade has started yet.
        setProgress("Waiting for the user to answer");
        GUIUtil.runInEventThreadAndWait(new Runnable() {

            @Override
            public void run() {
                answer = GUIUtil.showYesNoCancelDialog(question, title);
            }
        });
        return answer;
    }

    private class DownloadData {

        public String installerFileName;
        public String installerUrl;
        public String downloadedInstallerFileName;
    }

    /**
     * Downloads the installer's file name from "Installer file name.txt" under the domain base,
     * then derives the installer URL and the local temp target from that name.
     */
    private DownloadData calculateDownloadData() {
        DownloadData downloadData = new DownloadData();
        String domainBase = getDomainBase();

        String installerFileNameUrl = NetUtil.encodeUrlMyVariant(domainBase + "Installer file name.txt");
        setProgress("Downloading the file name of the installer to download...");
        downloadData.installerFileName = NetUtil.downloadContentOf(installerFileNameUrl);

        downloadData.installerUrl = NetUtil.encodeUrlMyVariant(domainBase + downloadData.installerFileName);
        String tempPath = FileUtil.getTempPath();
        downloadData.downloadedInstallerFileName = tempPath + downloadData.installerFileName;
        // The name comes from downloaded content, so it must resolve strictly inside the temp
        // folder; a name such as "../x.jar" resolves outside it and throws.
        if (!isInsideFolder(tempPath, downloadData.downloadedInstallerFileName)) {
            throw new RuntimeException("The installer file name \"" + downloadData.installerFileName + "\" does not denote a file in \"" + tempPath + "\"");
        }
        return downloadData;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test; a file equal to the
     * folder itself returns false, and an IOException is rethrown unchecked.
     */
    private static boolean isInsideFolder(String folder, String fileName) {
        try {
            Path base = new File(folder).getCanonicalFile().toPath();
            Path file = new File(fileName).getCanonicalFile().toPath();
            return !file.equals(base) && file.startsWith(base);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Gates both the progress dialog in setProgress and the error popup in logResult.
     */
    private boolean upgradeInProgress;

    /**
     * Order matters: progress is turned on first, the installer is downloaded, a lock file is
     * created for it, and it is started before the progress dialog closes and the application
     * shuts down.
     */
    private void upgrade() {
        upgradeInProgress = true;
        DownloadData downloadData = calculateDownloadData();
        setProgress("Downloading the installer file...");
        NetUtil.downloadFile(downloadData.installerUrl, downloadData.downloadedInstallerFileName);
        setProgress("Creating lock file...");
        String tempPath = FileUtil.getTempPath();

        // The lock file's name is handed to the installer through the LockFileName argument.
        String lockFileName = FileUtil.createTempFile(tempPath, "ABT - Update Checker Lock file - ", ".txt");
        FileUtil.createLockFile(lockFileName);

        FileUtil.setExecutable(downloadData.downloadedInstallerFileName, true);
        setProgress("Starting the installer...");
        // Runs the installer with the temp folder as working directory and tells it to install
        // automatically and delete its own jar afterwards.
        Process process = ProcessUtil.startCommand("java", true, new File(tempPath), "-jar", downloadData.downloadedInstallerFileName, "AutoInstall", "LockFileName", lockFileName, "AutoDelete", downloadData.downloadedInstallerFileName);
        if (Util.isLinuxOS()) {
            // Process.pid only exists from Java 9, so it is called through reflection; the id goes
            // to a fixed file name in /tmp.
            if (Util.isJavaVersionAtLeast(9)) {
                long processId = (Long) ReflectionUtil.invokeMethod(process, "pid");
                String processIdString = "" + processId;
                String processIdFileName = "/tmp/" + "ABT - Update Checker Installer Process Id.txt";
                logLine("ABT update checker: Writing process id \"" + processIdString + "\" to \"" + processIdFileName + "\"");
                FileUtil.writeFile(processIdFileName, processIdString);

            }
        }
        ProcessUtil.attachOutput(process, true, new ProcessUtil.ProcessOutput() {

            @Override
            public void output(String text, boolean error) {
                // Turns "\r\r\n" into "\r\n", then splits on "\n" keeping trailing empties:
                // "a\r\r\nb\n" gives "a\r", "b" and "", and each piece is logged.
                String[] lines = text.replace("\r\r\n", "\r\n").split("\n", -1);
                for (String line : lines) {
                    logLine("Installer output: " + (error ? " ERROR:" : "") + line);
                }
            }
        });

        // Also clears upgradeInProgress, so later setProgress calls no longer reopen a dialog.
        closeProgressDialog();
        GUIUtil.runInEventThreadAndWait(new Runnable() {

            @Override
            public void run() {
                logResult("New version found, downloaded and installer started.",
                        UpdateCheckResult.NEW_VERSION_FOUND);
            }
        });
        setProgress("Shutting down the application...");
        // The polite stage only asks visible windows to close; the forced stages below run only if
        // the JVM is still alive.
        shutdownApplication(FORCE_LEVEL.CLOSE_WINDOWS);
        setProgress("...shutdownApplication()");
        if (forceDisposeOfAllFramesAndDialogsTimeout != DONT_FORCE) {
            // Both timeout threads are daemons, so they do not keep the JVM running once the
            // application has otherwise exited.
            Thread forceDisposeOfAllFramesAndDialogsTimeoutThread = new Thread("Force dispose thread timeout thread") {
                @Override
                public void run() {
                    Util.sleep(forceDisposeOfAllFramesAndDialogsTimeout * 1000);
                    setProgress("Forcing shutting down of the application...!!!");
                    shutdownApplication(FORCE_LEVEL.DISPOSE_WINDOWS);
                    if (forceSystemExitTimeout != DONT_FORCE) {
                        Thread forceSystemExitThread = new Thread("System exit thread timeout thread") {
                            @Override
                            public void run() {
                                Util.sleep(forceSystemExitTimeout * 1000);
                                setProgress("Forcing hard shutting down of the application...!!!!!!!!");
                                shutdownApplication(FORCE_LEVEL.SYSTEM_EXIT);
                            }
                        };
                        forceSystemExitThread.setDaemon(true);
                        forceSystemExitThread.start();
                    }
                }
            };
            forceDisposeOfAllFramesAndDialogsTimeoutThread.setDaemon(true);
            forceDisposeOfAllFramesAndDialogsTimeoutThread.start();
        }
    }
    /**
     * Created lazily by setProgress and disposed by closeProgressDialog; both methods lock this
     * instance.
     */
    private SimpleProgressJDialog progressJDialog;

    /**
     * Synchronized with setProgress so that creating and disposing the dialog cannot interleave
     * across threads.
     */
    private synchronized void closeProgressDialog() {
        Util.sleep(hackDelay);
        GUIUtil.runInEventThreadAndWait(new Runnable() {

            @Override
            public void run() {
                upgradeInProgress = false;
                if (progressJDialog != null) {
                    progressJDialog.dispose();
                    progressJDialog = null;
                }
            }
        });

    }

    /**
     * SYSTEM_EXIT exits at once and never reaches the window loop; the other two levels walk every
     * window on the event thread.
     */
    protected void shutdownApplication(final FORCE_LEVEL forceLevel) {
        switch(forceLevel) {
            case CLOSE_WINDOWS ->
                    setProgress("Closing all frames, dialogs and windows in the application...");
            case DISPOSE_WINDOWS -> setProgress("Disposing all frames, dialogs and windows in the application...");
            case SYSTEM_EXIT -> {
                setProgress("System.exit(0)");
                System.exit(0);
            }
            default ->
                throw new RuntimeException("Unknown forceLevel: " + forceLevel);
        }
        GUIUtil.runInEventThreadAndWait(new Runnable() {

            @Override
            public void run() {
                // Window.getWindows includes owned windows, which closeWindow also reaches through
                // their owners.
                for (Window window : Window.getWindows()) {
                    closeWindow(window, forceLevel == FORCE_LEVEL.DISPOSE_WINDOWS);
                }
                setProgress("...done closing all windows.");
            }
        });
    }

    /**
     * Depth first: owned windows are handled before their owner.
     */
    private void closeWindow(Window window, boolean forcefullyClose) {
        for (Window subWindow : window.getOwnedWindows()) {
            closeWindow(subWindow, forcefullyClose);
        }
        if (forcefullyClose) {
            window.dispose();
        } else if (window.isVisible()) {
            window.toFront();
            System.out.println("GUIUtil.requestWindowToClose(window)..." + window);
            GUIUtil.requestWindowToClose(window);
        }
    }

    /**
     * Windows-only cleanup that calls calculateDownloadData again, so it fetches the installer
     * name from the server to find the leftover file, then deletes it and logs whether that
     * worked.
     */
    private void deleteDownloadedInstallerFileOnWindows() {
        if (!Util.isWindowsOS()) {
            return;
        }

        DownloadData downloadData = calculateDownloadData();
        String downloadedInstallerFileName = downloadData.downloadedInstallerFileName;
        if (FileUtil.exists(downloadedInstallerFileName)) {
            if (FileUtil.delete(downloadedInstallerFileName, false)) {
                logLine("The downloaded installer \"" + downloadedInstallerFileName + "\" was deleted.");
            } else {
                logLine("The downloaded installer \"" + downloadedInstallerFileName + "\" exists but deletion failed!");

            }
        }

    }

    @Override
    void noNewVersionFound() {
        // Removes a leftover installer before the base no-update handling runs.
        deleteDownloadedInstallerFileOnWindows();
        super.noNewVersionFound();
    }

    @Override
    public synchronized void setProgress(String progress) {
        // Every message reaches the base handler; the dialog part applies only while an upgrade is
        // running.
        super.setProgress(progress);
        if (!upgradeInProgress) {
            return;
        }
        // The first message of an upgrade creates the dialog, with hackDelay sleeps before and
        // after.
        if (progressJDialog == null) {
            Util.sleep(hackDelay);
            progressJDialog = SimpleProgressJDialog.createProgressJDialog("Upgrading", "Upgrading...", 315, false);
            Util.sleep(hackDelay);
        }
        progressJDialog.setProgress(progress);
    }

    @Override
    public void logResult(final String message, final UpdateCheckResult updateCheckResult) {
        // Read before closeProgressDialog resets the flag, which decides whether a failure gets a
        // popup.
        boolean wasInProgress = upgradeInProgress;
        closeProgressDialog();
        if (updateCheckResult == UpdateCheckResult.FAILED) {
            if (wasInProgress) {
                String messageToShow = message;
                // trim also strips leading whitespace, but only messages ending in a newline are
                // trimmed.
                if (messageToShow.endsWith("\n")) {
                    messageToShow = messageToShow.trim();
                }
                messageToShow += "\nLog:\n" + getLog();
                final String messageToShow2 = messageToShow;
                // invokeLater queues the error dialog without blocking the caller, which continues
                // straight to the base logging.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        GUIUtil.showErrorMessage(messageToShow2);
                    }
                });
            }
        }
        super.logResult(message, updateCheckResult);
    }
}
