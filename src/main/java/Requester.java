import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Request generator. Listens to its queue and generates requested
 * block and reports back after completion
 */
class Requester extends Thread {
    /**
     * Sent only when m_Port is 80; other ports use the binary request.
     */
    private static final String reqStr = "GET /test.html HTTP/1.0\r\n\r\n";
    private static final int BUF_SIZE = (8*1024);
    private int m_id;               // ID number
    private Queue m_toDrawQ;        // drawing queue - for completion
    private Queue m_outQ;           // outgoing queue - for new requests
    private int   m_Port;
    private int   m_nFilters;
    private int   m_Delay;      // wait this long between requests
    private int   m_RequestSize;
    private int   m_ReplySize;


    /**
     * At most two hosts are used; any beyond the second are ignored.
     */
    private InetAddress m_Address[] = new InetAddress[2];
    private int   m_addresses;
    private int   m_currAddress;

    private boolean m_Done = false;

    /**
     * create a Requester thread
     */
    public Requester(int id, Queue outQ, Queue toDrawQ, String host[],
                     int hosts, int Port, int nFilters, int Delay, int requestSize, int replySize) {
        m_id = id;
        m_outQ = outQ;
        m_toDrawQ = toDrawQ;
        m_Port = Port;
        m_nFilters = nFilters;
        m_Delay = Delay;
        m_RequestSize = requestSize;
        m_ReplySize = replySize;

        m_addresses = Math.min(hosts, m_Address.length);
        // Each name is looked up on its own. An unresolved one leaves its slot null, and each
        // request to it fails as a refused connection does.
        try {
            m_Address[0] = InetAddress.getByName(host[0]);
        } catch (UnknownHostException e) {
        }
        try {
            if (m_addresses > 1) {
                m_Address[1] = InetAddress.getByName(host[1]);
            }
        } catch (UnknownHostException e) {
        }
    }

    /**
     * do an infinite loop requesting blocks
     * as the requests come to its queue, try to get them
     * serviced by any of available filters. Pass them over to
     * the drawing queue in the end
     */
    public void run() {
        Block blk;
        int nRead;
        int len = 0;
        Socket rs;
        InputStream is = null;
        OutputStream os = null;
        byte[] reqBytes;
        byte[] valBytes;
        int  replySize;
        int  requestSize;
        boolean http = false;

        // Port 80 switches to HTTP mode: a fixed text request, with up to 8 KB of reply read.
        if (m_Port == 80) {
            replySize = BUF_SIZE;
            http = true;
            reqBytes = new byte[BUF_SIZE];
            valBytes = new byte[BUF_SIZE];
            // This getBytes form keeps the low byte of each char, which is enough for the ASCII
            // request.
            reqStr.getBytes(0, reqStr.length(), reqBytes, 0);
            requestSize = reqStr.length();
        } else {
            replySize = m_ReplySize;
            http = false;
            reqBytes = new byte[m_RequestSize];
            valBytes = new byte[m_ReplySize];
            // The marker the Replier checks in byte 0.
            reqBytes[0] = (byte)0xbf;
            requestSize = m_RequestSize;
        }

        while (true) {
            blk = (Block)m_outQ.deq();
            long now = System.currentTimeMillis();
            try {
                // Round robin over the addresses. With two hosts the first request goes to the
                // second; with one host the index always stays 0.
                m_currAddress = m_currAddress + 1;
                if (m_currAddress >= m_addresses) {
                    m_currAddress = 0;
                }
                if (m_Address[m_currAddress] == null) {
                    throw new UnknownHostException("address " + (m_currAddress + 1)
                                                   + " unresolved");
                }
                rs = new Socket(m_Address[m_currAddress], m_Port);
                // Linger 0 makes close() reset the connection instead of lingering. Reads time out
                // after 5 s with an IOException, counted as filter 0.
                rs.setSoLinger(true, 0);
                rs.setSoTimeout(5000);
                rs.setTcpNoDelay(true);
            } catch (IOException e) {
                // A failed connect is still reported to the drawing queue, as filter 0 with the
                // elapsed time.
                System.out.println("Exception: " + e.getMessage());
                blk.filter = 0;
                blk.state = Block.STATE_IN;
                blk.delay = System.currentTimeMillis()-now;
                m_toDrawQ.enq(blk);
                continue;   // do next
            }

            try {
                is = rs.getInputStream();
                os = rs.getOutputStream();
                os.write(reqBytes, 0, requestSize);
                os.flush();

                // read content
                len = 0;
                // Read until the reply buffer is full or the stream ends; the server closes after
                // replying.
                while (len < replySize &&
                        (nRead = is.read(valBytes, len, replySize - len)) > 0) {
                    len += nRead;
                }

                // parse data for filter name
                if (len > 0) {
                    if (http) {
                        // Decodes the bytes read with high byte 0. The filter is picked by which
                        // marker string the text contains.
                        String resp = new String(valBytes, 0, 0, len);
                        if (resp.indexOf("MIRAGE") != -1) {
                            blk.filter = 1;
                        } else if (resp.indexOf("LUXOR") != -1) {
                            blk.filter = 2;
                        } else {
                            System.out.println("UNKNOWN");
                            blk.filter = 0;
                        }
                    } else {
                        // Byte 0 holds the server ID, 0 to 255; values above 32 count as filter 0.
                        if ((valBytes[0] & 0xff) > 32) {
                            blk.filter = 0;
                        } else {
                            blk.filter = valBytes[0];
                        }
                    }
                } else {
                    System.out.println("EMPTY");
                    blk.filter = 0;
                }
            } catch (IOException e) {
                System.out.println("Exception: " + e.getMessage());
                blk.filter = 0;
            }

            // open new conenction for each request
            try {
                // Closed on every path, so each request uses a new connection.
                rs.close();
                is = null;
                os = null;
            } catch (IOException e) {
            }

            // wait a random number of milliseconds
            if (m_Delay > 0) {
                try {
                    // Pause for m_Delay plus up to a quarter more: Delay 100 sleeps 100 to 124 ms.
                    Thread.sleep(m_Delay + (int)(Math.random() * m_Delay / 4));
                } catch (InterruptedException e) {
                    stop();
                }
            }

            blk.state = Block.STATE_IN;
            // The reported delay spans the connect, the exchange and the pause.
            blk.delay = System.currentTimeMillis() - now;
            m_toDrawQ.enq(blk);
        }
    }
}
