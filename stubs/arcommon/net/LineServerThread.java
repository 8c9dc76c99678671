// Stands in for the arcommon library.
package arcommon.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

@SuppressWarnings("javadoc")
public abstract class LineServerThread extends Thread {

    private final ServerSocket serverSocket;

    public LineServerThread(int port) {
        try {
            serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new RuntimeException("Could not listen on port " + port, e);
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                onClientConnect(new LineConnection(serverSocket.accept()));
            }
        } catch (IOException e) {
            // stopListen() closed the socket.
        }
        onStopListen();
    }

    public void stopListen() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    protected abstract void onClientConnect(LineConnection connection);

    protected abstract void onStopListen();
}
