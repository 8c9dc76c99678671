/*
 * Drives GUIApplicationUpdateHandler against the local UpdateSite, where start always publishes
 * 2.0 and the handler runs at 1.0, so each check should find a new version and ask the user.
 * Dialogs are answered from the test thread by searching the showing windows for a JOptionPane and
 * clicking a button by its text. start writes the static frame and handler that each test then
 * reads, so the tests cannot run concurrently. Every test must finish within 30 seconds.
 */
package aldetec;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@SuppressWarnings("javadoc")
@Timeout(30)
class GUIApplicationUpdateHandlerTest {

    /**
     * Run from the jar the installer test builds. It writes its arguments, one per line, and then
     * its working folder to args[4] plus ".args". It then prints "done", which the test later
     * expects in the handler log as installer output.
     */
    public static class Installer {

        public static void main(String[] args) throws Exception {
            Files.writeString(Path.of(args[4] + ".args"), String.join("\n", args) + "\n" + System.getProperty("user.dir"));
            System.out.println("done");
        }
    }

    private static JFrame frame;
    private static GUIApplicationUpdateHandler handler;

    @BeforeAll
    static void serveSite() throws Exception {
        UpdateSite.start();
        GUIApplicationUpdateHandler.forceSystemExitTimeout = GUIApplicationUpdateHandler.DONT_FORCE;
        GUIApplicationUpdateHandler.forceDisposeOfAllFramesAndDialogsTimeout = 1;
    }

    private static void start(String name, ApplicationState state, boolean visible) throws Exception {
        UpdateSite.put(name + "/Newest version.txt", "2.0".getBytes());
        SwingUtilities.invokeAndWait(() -> {
            frame = new JFrame(name);
            // A close request alone therefore leaves the frame displayable.
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            frame.setSize(300, 200);
            frame.setVisible(visible);
            // Silent and not in test mode. Construction happens on the event thread, as
            // mustBeCreatedOnEventDispatchThread requires.
            handler = new GUIApplicationUpdateHandler(name, "1.0", state, true, false);
            handler.start();
        });
    }

    // Clicks the button of the showing JOptionPane and returns its message.
    private static String answer(String button) throws Exception {
        // Retries up to 100 times, sleeping 100 ms after each failed pass, so a dialog has about
        // 10 seconds to appear. A pane without the wanted button is skipped, which lets
        // answer("OK") wait past a "Yes" dialog that is still closing. The click is queued on the
        // event thread, and the message is read at once.
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            for (Window window : Window.getWindows()) {
                JOptionPane pane = window.isShowing() ? (JOptionPane) find(window, null) : null;
                JButton found = pane == null ? null : (JButton) find(pane, button);
                if (found != null) {
                    SwingUtilities.invokeLater(found::doClick);
                    return String.valueOf(pane.getMessage());
                }
            }
        }
        throw new AssertionError("No dialog with " + button);
    }

    /**
     * Depth-first search. A null button means find the first JOptionPane; otherwise it finds a
     * JButton whose text equals button.
     */
    private static Component find(Container container, String button) {
        for (Component component : container.getComponents()) {
            if (button == null ? component instanceof JOptionPane : component instanceof JButton && button.equals(((JButton) component).getText())) {
                return component;
            }
            Component found = component instanceof Container ? find((Container) component, button) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    void notInstalledAnsweredNo() throws Exception {
        start("Portable", ApplicationState.NOT_INSTALLED, false);
        // With the frame hidden, half a second must pass without the question being asked.
        Thread.sleep(500);
        assertFalse(handler.getLog().contains("Waiting for the user"), "asked before a window was visible");
        SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
        // The question must name the download site under the domain.
        assertTrue(answer("No").contains(AbstractUpdateHandler.domain + "Portable/"));
        handler.join();
        assertEquals(UpdateCheckResult.NEW_VERSION_FOUND, handler.getUpdateCheckResult());
        assertTrue(handler.getLog().contains("chose not to open the download site"));
        assertTrue(frame.isDisplayable());
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    @Test
    void installedAnsweredYesStartsInstallerAndClosesApplication() throws Exception {
        String tempPath = arcommon.FileUtil.getTempPath();
        String installer = tempPath + "aldetec-test-installer.jar";
        // Removes a leftover args file so an earlier run cannot satisfy the checks below.
        Files.deleteIfExists(Path.of(installer + ".args"));
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        String entry = Installer.class.getName().replace('.', '/') + ".class";
        // The jar holds only the Installer class, copied from the test classpath, with a manifest
        // naming it as Main-Class so it can run as an executable jar.
        try (JarOutputStream out = new JarOutputStream(jar, new Manifest(new ByteArrayInputStream(("Manifest-Version: 1.0\nMain-Class: " + Installer.class.getName() + "\n").getBytes())))) {
            out.putNextEntry(new JarEntry(entry));
            out.write(Installer.class.getResourceAsStream("/" + entry).readAllBytes());
        }
        UpdateSite.put("Installed/aldetec-test-installer.jar", jar.toByteArray());
        UpdateSite.put("Installed/Installer file name.txt", "aldetec-test-installer.jar".getBytes());
        start("Installed", ApplicationState.INSTALLED, true);
        boolean[] closing = new boolean[1];
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closing[0] = true;
            }
        });
        answer("Yes");
        handler.join();
        assertEquals(UpdateCheckResult.NEW_VERSION_FOUND, handler.getUpdateCheckResult(), handler.getLog());
        assertTrue(closing[0]);
        // Has no bound of its own; the class timeout of 30 seconds ends it.
        while (frame.isDisplayable() || !handler.getLog().contains("Installer output: done")) {
            Thread.sleep(100);
        }
        List<String> args = Files.readAllLines(Path.of(installer + ".args"));
        // The expected working folder is the temp path without its trailing separator, as
        // Path.toString gives it.
        assertEquals(List.of("AutoInstall", "LockFileName", args.get(2), "AutoDelete", installer, Path.of(tempPath).toString()), args);
        assertTrue(args.get(2).startsWith(tempPath + "ABT - Update Checker Lock file - "));
        // An overlapping lock request from this JVM throws, showing the lock file is still held
        // here.
        assertThrows(OverlappingFileLockException.class, () -> FileChannel.open(Path.of(args.get(2))).tryLock(0, 1, true));
        assertTrue(Files.readString(Path.of("/tmp/ABT - Update Checker Installer Process Id.txt")).matches("\\d+"));
    }

    @Test
    void refusedInstallerFailsWithErrorDialog() throws Exception {
        // An installer name of "../x.jar" must end in FAILED and an error dialog quoting the log.
        UpdateSite.put("Refused/Installer file name.txt", "../x.jar".getBytes());
        start("Refused", ApplicationState.INSTALLED, true);
        answer("Yes");
        // The error dialog follows the Yes answer; its text is returned for the checks below.
        String error = answer("OK");
        handler.join();
        assertEquals(UpdateCheckResult.FAILED, handler.getUpdateCheckResult());
        assertTrue(error.contains("\"../x.jar\" does not denote a file") && error.contains("Log:\nWaiting for the user to answer"), error);
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    @Test
    void mustBeCreatedOnEventDispatchThread() {
        // Called on the test thread, not the event thread.
        assertThrows(RuntimeException.class, () -> new GUIApplicationUpdateHandler("Off", "1.0", ApplicationState.INSTALLED, true, false));
    }
}
