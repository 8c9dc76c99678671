// Stands in for the arcommon library.
package arcommon.net;

import arcommon.Util;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

@SuppressWarnings("javadoc")
public class NetUtil {

    public static String encodeUrlMyVariant(String url) {
        StringBuilder encoded = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            if (b > ' ' && b < 127 && "\"<>\\^`{|}".indexOf(b) < 0) {
                encoded.append((char) b);
            } else {
                encoded.append(String.format("%%%02X", b & 0xff));
            }
        }
        return encoded.toString();
    }

    public static String downloadContentOf(String url) {
        try (InputStream stream = new URL(url).openStream()) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Could not download \"" + url + "\": " + e, e);
        }
    }

    public static void downloadFile(String url, String fileName) {
        try (InputStream stream = new URL(url).openStream()) {
            Files.copy(stream, Path.of(fileName), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException("Could not download \"" + url + "\" to \"" + fileName + "\": " + e, e);
        }
    }

    public static void openBrowser(String url) {
        try {
            if (Util.isLinuxOS()) {
                new ProcessBuilder("xdg-open", url).start();
            } else {
                Desktop.getDesktop().browse(new URI(url));
            }
        } catch (Exception e) {
            throw new RuntimeException("Could not open \"" + url + "\" in a browser: " + e, e);
        }
    }
}
