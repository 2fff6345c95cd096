import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Test helper: free loopback ports, a connect that waits for a server to come up, and a peer
 * that answers each connection with the next of its replies, in turn, then closes it; one that
 * sends nothing for a second is skipped.
 */
class Loopback {
    static int freePort() throws IOException {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    static Socket connect(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (IOException e) {
                if (i > 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    static ServerSocket serve(String address, int port, final byte[]... replies) throws IOException {
        final ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName(address));
        Thread t = new Thread() {
            public void run() {
                for (int i = 0; ; i++) {
                    try {
                        Socket s = ss.accept();
                        s.setSoTimeout(1000);
                        s.getInputStream().read(new byte[64]);
                        s.getOutputStream().write(replies[i % replies.length]);
                        s.close();
                    } catch (IOException e) {
                        if (ss.isClosed()) return;
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return ss;
    }
}
