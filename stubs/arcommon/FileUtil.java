// Stands in for the arcommon library.
package arcommon;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("javadoc")
public class FileUtil {

    private static final List<FileLock> locks = new ArrayList<>();

    public static String getTempPath() {
        String path = System.getProperty("java.io.tmpdir");
        return path.endsWith(File.separator) ? path : path + File.separator;
    }

    public static String createTempFile(String folder, String prefix, String suffix) {
        try {
            return File.createTempFile(prefix, suffix, new File(folder)).getPath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static synchronized void createLockFile(String fileName) {
        try {
            locks.add(FileChannel.open(Path.of(fileName), StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void setExecutable(String fileName, boolean executable) {
        new File(fileName).setExecutable(executable);
    }

    public static void writeFile(String fileName, String text) {
        try {
            Files.writeString(Path.of(fileName), text);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean exists(String fileName) {
        return new File(fileName).exists();
    }

    public static boolean delete(String fileName, boolean throwOnFailure) {
        boolean deleted = new File(fileName).delete();
        if (!deleted && throwOnFailure) {
            throw new RuntimeException("Could not delete \"" + fileName + "\"");
        }
        return deleted;
    }
}
