/*
 * Runs TUIApplicationUpdateHandler against the local UpdateSite, which publishes "1.10\n" for App
 * and "2.0" for App's test folder. check captures everything printed to System.out while the
 * handler runs and joins, then restores the stream in finally. It asserts the result, using the
 * log as the failure message.
 */
package aldetec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.ServerSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

@SuppressWarnings("javadoc")
class TUIApplicationUpdateHandlerTest {

    @BeforeAll
    static void serveSite() throws Exception {
        UpdateSite.start();
        UpdateSite.put("App/Newest version.txt", "1.10\n".getBytes());
        UpdateSite.put("App/Test/Newest version.txt", "2.0".getBytes());
    }

    private static String check(AbstractUpdateHandler handler, UpdateCheckResult expected) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The handler prints from its own thread, so the swap must cover both start and join.
        System.setOut(new PrintStream(printed, true));
        try {
            handler.start();
            handler.join();
        } finally {
            System.setOut(out);
        }
        assertEquals(expected, handler.getUpdateCheckResult(), handler.getLog());
        return printed.toString();
    }

    @Test
    void reportsNewerVersion() throws Exception {
        // 1.9 is older than 1.10 because parts compare as numbers, 9 < 10, not as text.
        String printed = check(new TUIApplicationUpdateHandler("App", "1.9", ApplicationState.NOT_INSTALLED, false, false), UpdateCheckResult.NEW_VERSION_FOUND);
        assertTrue(printed.contains("downloaded from \"" + AbstractUpdateHandler.domain + "App/\""), printed);
        assertTrue(printed.contains("(Current version: \"1.9\". New version: \"1.10\". This application is not installed)"), printed);

        // Test mode reads App/Test/, where 2.0 is newer than 1.10.
        printed = check(new TUIApplicationUpdateHandler("App", "1.10", ApplicationState.INSTALLED, false, true), UpdateCheckResult.NEW_VERSION_FOUND);
        assertTrue(printed.contains("App/Test/\""), printed);
        assertTrue(printed.contains("New version: \"2.0\".)"), printed);
    }

    @Test
    void sameOrOlderVersionIsNotNewAndSilentPrintsNothing() throws Exception {
        // These are equal, equal with a trailing zero part, newer than the site's 1.10 at the
        // second part, and newer at the first part. Silent mode then prints nothing.
        for (String current : new String[] {"1.10", "1.10.0", "1.11", "2"}) {
            assertEquals("", check(new TUIApplicationUpdateHandler("App", current, ApplicationState.INSTALLED, true, false), UpdateCheckResult.NO_NEW_VERSION_FOUND));
        }
    }

    @Test
    void missingSiteFails() throws Exception {
        AbstractUpdateHandler handler = new TUIApplicationUpdateHandler("Missing", "1.0", ApplicationState.INSTALLED, true, false);
        check(handler, UpdateCheckResult.FAILED);
        // No file exists for Missing, so the server answers 404; the log shows the space encoded.
        assertTrue(handler.getLog().contains(AbstractUpdateHandler.domain + "Missing/Newest%20version.txt"), handler.getLog());
    }

    @Test
    void waitForInstallerThreadSeesConnection() throws Exception {
        int port;
        // Binding port 0 finds a free port, which is released again before the thread listens on
        // it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        WaitForInstallerThread thread = new WaitForInstallerThread(port);
        thread.start();
        new Socket("127.0.0.1", port).close();
        // Waits up to 5 seconds for the connection to be seen.
        for (int i = 0; i < 50 && !thread.connectionFound; i++) {
            Thread.sleep(100);
        }
        assertTrue(thread.connectionFound);
        thread.stopListen();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
