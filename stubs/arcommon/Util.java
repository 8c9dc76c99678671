// Stands in for the arcommon library.
package arcommon;

@SuppressWarnings("javadoc")
public class Util {

    public static void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            // An interruption just ends the sleep.
        }
    }

    public static boolean isLinuxOS() {
        return System.getProperty("os.name").startsWith("Linux");
    }

    public static boolean isWindowsOS() {
        return System.getProperty("os.name").startsWith("Windows");
    }

    public static boolean isJavaVersionAtLeast(int version) {
        return Runtime.version().feature() >= version;
    }
}
