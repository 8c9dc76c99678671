// Stands in for the arcommon library.
package arcommon;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("javadoc")
public class ProcessUtil {

    public interface ProcessOutput {

        void output(String text, boolean error);
    }

    public static Process startCommand(String command, boolean fromJavaHome, File workingFolder, String... arguments) {
        File javaHomeCommand = new File(System.getProperty("java.home"), "bin" + File.separator + command);
        List<String> commandLine = new ArrayList<>(List.of(arguments));
        commandLine.add(0, fromJavaHome && javaHomeCommand.exists() ? javaHomeCommand.getPath() : command);
        try {
            return new ProcessBuilder(commandLine).directory(workingFolder).start();
        } catch (IOException e) {
            throw new RuntimeException("Could not start " + commandLine, e);
        }
    }

    public static void attachOutput(Process process, boolean daemon, ProcessOutput processOutput) {
        attach(process.getInputStream(), false, daemon, processOutput);
        attach(process.getErrorStream(), true, daemon, processOutput);
    }

    private static void attach(final InputStream stream, final boolean error, boolean daemon, final ProcessOutput processOutput) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                try {
                    for (int count; (count = stream.read(buffer)) > 0;) {
                        processOutput.output(new String(buffer, 0, count), error);
                    }
                } catch (IOException e) {
                    // The process has ended.
                }
            }
        });
        thread.setDaemon(daemon);
        thread.start();
    }
}
