// Stands in for the arcommon library.
package arcommon.net;

import java.net.Socket;

@SuppressWarnings("javadoc")
public class LineConnection {

    public final Socket socket;

    public LineConnection(Socket socket) {
        this.socket = socket;
    }
}
