/*
 * Command-line demo of the update check: args[0] is the site domain, args[1] the application name,
 * args[2] its current version and args[3] an ApplicationState name. An args[4] of "GUI" selects
 * the Swing handler, which main starts without waiting for it; otherwise the text handler is
 * joined and its result printed.
 */
import aldetec.AbstractUpdateHandler;
import aldetec.ApplicationState;
import aldetec.GUIApplicationUpdateHandler;
import aldetec.TUIApplicationUpdateHandler;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

@SuppressWarnings("javadoc")
public class UpdateCheckExample {

    public static void main(final String[] args) throws Exception {
        AbstractUpdateHandler.domain = args[0];
        final ApplicationState state = ApplicationState.valueOf(args[3]);
        if (args.length > 4 && args[4].equals("GUI")) {
            SwingUtilities.invokeAndWait(new Runnable() {

                @Override
                public void run() {
                    JFrame frame = new JFrame(args[1] + " " + args[2]);
                    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                    frame.setSize(400, 200);
                    frame.setLocationRelativeTo(null);
                    frame.setVisible(true);
                    new GUIApplicationUpdateHandler(args[1], args[2], state, false, false).start();
                }
            });
            return;
        }
        AbstractUpdateHandler handler = new TUIApplicationUpdateHandler(args[1], args[2], state, false, false);
        handler.start();
        // Without the join the result could still be null.
        handler.join();
        System.out.println("Result: " + handler.getUpdateCheckResult());
    }
}
