/*
 * Tests the server's two parts apart from each other: a Replier answers queued Requests and
 * returns them to the free queue, and an Accepter fills a free Request with a new connection and
 * queues it on in. Plain loopback sockets play the client.
 */
import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

public class ServerPartsTest {
    @Test
    public void replierAnswersEvenWithoutMarkerAndCountersReadAndReset() throws Exception {
        Queue in = new Queue();
        Queue free = new Queue();
        Replier replier = new Replier(in, free, 9, 0, 1, 1);
        replier.start();
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        try {
            Socket client = new Socket(ss.getInetAddress(), ss.getLocalPort());
            Request req = new Request();
            req.socket = ss.accept();
            // Arrival is set 40 ms back, so the time the Replier totals for this request is at
            // least 40.
            req.arrival = System.currentTimeMillis() - 40;
            // 0x11 differs from the 0xbf byte JobsTest sends, and the reply comes anyway.
            client.getOutputStream().write(0x11);
            in.enq(req);

            assertEquals(9, client.getInputStream().read());
            assertSame(req, free.deq());
            // Each getter returns its total since the last call and resets it, so a second call
            // gives 0.
            assertEquals(1, replier.getProcessed());
            assertEquals(0, replier.getProcessed());
            assertTrue(replier.getTime() >= 40);
            assertEquals(0, replier.getTime());
            client.close();

            // A client that resets the connection before the reply: its socket is closed all
            // the same.
            client = new Socket(ss.getInetAddress(), ss.getLocalPort());
            req.socket = ss.accept();
            // Linger on with timeout 0 makes close reset the connection rather than end it
            // normally.
            client.setSoLinger(true, 0);
            client.close();
            Thread.sleep(100);
            in.enq(req);
            assertSame(req, free.deq());
            assertTrue(req.socket.isClosed());
        } finally {
            replier.stop();
            ss.close();
        }
    }

    @Test
    public void accepterQueuesTheConnectionInAFreeRequest() throws Exception {
        Queue in = new Queue();
        Queue free = new Queue();
        Request req = new Request();
        free.enq(req);
        int port = Loopback.freePort();
        Accepter accepter = new Accepter(in, free, port);
        long before = System.currentTimeMillis();
        accepter.start();
        try {
            Socket client = Loopback.connect(port);
            assertSame(req, in.deq());
            assertTrue(free.empty());
            // The accepted socket's remote port matches the client's local port, so req holds this
            // connection.
            assertEquals(client.getLocalPort(), req.socket.getPort());
            assertTrue(req.arrival >= before && req.arrival <= System.currentTimeMillis());
            client.close();
        } finally {
            accepter.stop();
        }
    }
}
