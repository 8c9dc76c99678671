/*
 * Line server on a given port that sets connectionFound once any client connects; stopping the
 * listener does nothing extra.
 */
package aldetec;

import arcommon.net.LineConnection;
import arcommon.net.LineServerThread;

@SuppressWarnings("javadoc")
public class WaitForInstallerThread extends LineServerThread {
    public boolean connectionFound;

    public WaitForInstallerThread(int port) {
        super(port);
    }

    @Override
    protected void onClientConnect(LineConnection connection) {
        connectionFound = true;
    }

    @Override
    protected void onStopListen() {
    }
}
