import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Request processor. Liststen to its queue and generates requested
 * anser blocks
 */
class Replier extends Thread {
    /**
     * The single consumer of m_inQ. It serves requests one at a time, then returns each block to
     * m_freeQ.
     */
    private Queue m_freeQ;  // places to put replied processed requests
    private Queue m_inQ;    // place to expect readyto be processed requests
    private int   m_ID;
    private int   m_Delay;
    /**
     * Both counters are read and reset by getProcessed and getTime.
     */
    private int   m_Requests;   // number of processed requests
    private int   m_Time;   // total processing time
    private int   m_RequestSize;
    private int   m_ReplySize;

    public Replier(Queue inQ, Queue freeQ, int ID, int Delay, int requestSize, int replySize) {
        m_inQ = inQ;
        m_freeQ = freeQ;
        m_ID = ID;
        m_Delay = Delay;
        m_RequestSize = requestSize;
        m_ReplySize = replySize;
        m_Requests = 0;
        m_Time = 0;
    }

    /**
     * do an infinite loop queueing incoming blocks and sending them back
     */
    public void run() {
        Request req;        // to use for parsing answers
        InputStream is;
        OutputStream os;
        byte reqBytes[] = new byte[m_RequestSize];
        byte replyBytes[] = new byte[m_ReplySize];
        int nRead;
        int cnt;

        // Byte 0 of every reply carries the server ID, cut to a byte, so ID 300 sends 44. The
        // Requester reads 33 and above as filter 0.
        replyBytes[0] = (byte)m_ID;
        while (true) {
            req = (Request)m_inQ.deq();
            // Measures the time spent queued, from arrival to now, not processing time. Locked
            // against getProcessed and getTime, which reset the counters from another thread.
            synchronized (this) {
                m_Requests++;
                m_Time += (int)(System.currentTimeMillis() - req.arrival);
            }

            // read request Content
            try {
                is = req.socket.getInputStream();
                // Read until the request is full or the stream ends.
                cnt = 0;
                while (cnt < m_RequestSize &&
                        (nRead = is.read(reqBytes, cnt, m_RequestSize - cnt)) > 0) {
                    cnt += nRead;
                }
                // 0xbf is the marker the Requester puts in byte 0. A mismatch is only logged, and
                // the reply is still sent.
                if (reqBytes[0] != (byte)0xbf) {
                    System.out.println("Bad request: "+reqBytes[0]);
                }
            } catch (IOException e) {
                System.out.println("Exception: " + e.getMessage());
            }

            // simulate long processing
            if (m_Delay > 0) {
                // The serial delay caps throughput at about 1000 / m_Delay requests per second.
                try {
                    Thread.sleep(m_Delay);
                } catch (InterruptedException e) {
                    stop();
                }
            }

            // send the reply content out
            try {
                os = req.socket.getOutputStream();
                os.write(replyBytes, 0, m_ReplySize);
            } catch (IOException e) {
                System.out.println("Exception: " + e.getMessage());
            }
            // One request per connection: the socket is closed after the reply, even a failed one.
            try {
                req.socket.close();
            } catch (IOException e) {
            }

            // The block goes back to the free pool even when reading or writing failed.
            m_freeQ.enq(req);
        }
    }

    public synchronized int getProcessed() {
        // Read-and-reset: returns the count since the previous call.
        int proc = m_Requests;
        m_Requests = 0;
        return proc;
    }
    public synchronized int getTime() {
        int time = m_Time;
        m_Time = 0;
        return time;
    }
}
