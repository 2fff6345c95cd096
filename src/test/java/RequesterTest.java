/*
 * Drives one Requester through two queues: each request puts a Block on out and blocks on toDraw
 * until the Requester hands it back with a filter set. Loopback peers answer each connection with
 * fixed bytes, so each filter traces back to the address and reply that produced it.
 */
import static org.junit.Assert.*;

import java.net.ServerSocket;
import org.junit.After;
import org.junit.Test;

public class RequesterTest {
    private final Queue out = new Queue();
    private final Queue toDraw = new Queue();
    private Requester requester;

    private void start(String[] hosts, int port) {
        requester = new Requester(0, out, toDraw, hosts, hosts.length, port, 0, 0, 1, 1);
        requester.start();
    }

    private Block request() {
        Block blk = new Block(0);
        // Filter starts at 7 so an expected 0 cannot come from the field being left as it was.
        blk.filter = 7;
        out.enq(blk);
        return (Block)toDraw.deq();
    }

    @After
    public void stopRequester() {
        // Each test starts its own Requester, and this stops it whether the test passed or failed.
        requester.stop();
    }

    @Test
    public void replyByteAbove32GivesFilterZero() throws Exception {
        int port = Loopback.freePort();
        // Server IDs 33 and 200
        ServerSocket ss = Loopback.serve("127.0.0.1", port,
                new byte[] { 33 }, new byte[] { (byte)200 });
        start(new String[] { "127.0.0.1" }, port);
        assertEquals(0, request().filter);
        assertEquals(0, request().filter);
        ss.close();
    }

    @Test
    public void refusedConnectionHandsTheBlockOnAsFilterZero() throws Exception {
        // freePort closes its socket before returning, so nothing listens on the port and the
        // connection is refused.
        start(new String[] { "127.0.0.1" }, Loopback.freePort());
        Block blk = request();
        assertEquals(0, blk.filter);
        assertEquals(Block.STATE_IN, blk.state);
    }

    @Test(timeout = 10000)
    public void twoAddressesAlternateStartingWithTheSecond() throws Exception {
        int port = Loopback.freePort();
        ServerSocket one = Loopback.serve("127.0.0.1", port, new byte[] { 1 });
        ServerSocket two = Loopback.serve("127.0.0.2", port, new byte[] { 2 });
        // A third address is ignored.
        start(new String[] { "127.0.0.1", "127.0.0.2", "127.0.0.3" }, port);
        // Each peer replies with its own number, so 2, 1, 2 shows the order in which the addresses
        // are used.
        assertEquals(2, request().filter);
        assertEquals(1, request().filter);
        assertEquals(2, request().filter);
        one.close();
        two.close();
    }

    @Test(timeout = 10000)
    public void unresolvedAddressFailsLikeARefusedConnection() throws Exception {
        int port = Loopback.freePort();
        ServerSocket ss = Loopback.serve("127.0.0.1", port, new byte[] { 1 });
        // An IPv6 literal without its closing bracket never resolves.
        start(new String[] { "[::1", "127.0.0.1" }, port);
        assertEquals(1, request().filter);
        Block blk = request();
        assertEquals(0, blk.filter);
        assertEquals(Block.STATE_IN, blk.state);
        assertEquals(1, request().filter);
        ss.close();
    }

    @Test
    public void onPort80ThePageNamesTheServer() throws Exception {
        // HTTP mode is tied to port 80; this loopback address keeps clear of other servers on it.
        ServerSocket ss = Loopback.serve("127.0.0.80", 80,
                "HTTP/1.0 200 OK\r\n\r\nMIRAGE".getBytes(),
                "HTTP/1.0 200 OK\r\n\r\nLUXOR".getBytes(),
                "HTTP/1.0 200 OK\r\n\r\n".getBytes());
        start(new String[] { "127.0.0.80" }, 80);
        // On port 80 the reply's body sets the filter: MIRAGE gives 1, LUXOR 2, and an empty body
        // 0.
        assertEquals(1, request().filter);
        assertEquals(2, request().filter);
        assertEquals(0, request().filter);
        ss.close();
    }
}
