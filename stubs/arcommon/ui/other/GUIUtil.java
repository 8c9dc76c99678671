// Stands in for the arcommon library.
package arcommon.ui.other;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

@SuppressWarnings("javadoc")
public class GUIUtil {

    public enum YesNoDialogAnswer {

        YES, NO, CANCEL
    }

    public static void runInEventThreadAndWait(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(runnable);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new RuntimeException(e.getCause());
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static YesNoDialogAnswer showYesNoCancelDialog(String question, String title) {
        int answer = JOptionPane.showConfirmDialog(null, question, title, JOptionPane.YES_NO_CANCEL_OPTION);
        return answer == JOptionPane.YES_OPTION ? YesNoDialogAnswer.YES : answer == JOptionPane.NO_OPTION ? YesNoDialogAnswer.NO : YesNoDialogAnswer.CANCEL;
    }

    public static void showErrorMessage(String text) {
        JOptionPane.showMessageDialog(null, text, "Error", JOptionPane.ERROR_MESSAGE);
    }

    public static void requestWindowToClose(Window window) {
        window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
    }
}
