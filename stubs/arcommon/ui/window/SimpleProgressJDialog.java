// Stands in for the arcommon library.
package arcommon.ui.window;

import arcommon.ui.other.GUIUtil;

import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

@SuppressWarnings("javadoc")
public class SimpleProgressJDialog extends JDialog {

    private final JLabel label;

    private SimpleProgressJDialog(String title, String text, int width, boolean modal) {
        super((Frame) null, title, modal);
        label = new JLabel(text);
        add(label);
        setSize(width, 100);
        setLocationRelativeTo(null);
    }

    public static SimpleProgressJDialog createProgressJDialog(final String title, final String text, final int width, final boolean modal) {
        final SimpleProgressJDialog[] dialog = new SimpleProgressJDialog[1];
        GUIUtil.runInEventThreadAndWait(new Runnable() {

            @Override
            public void run() {
                dialog[0] = new SimpleProgressJDialog(title, text, width, modal);
                dialog[0].setVisible(true);
            }
        });
        return dialog[0];
    }

    public void setProgress(final String text) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                label.setText(text);
            }
        });
    }
}
