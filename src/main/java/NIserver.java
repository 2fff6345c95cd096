import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

/**
 * This piece of code is a demo server that accepts requests on a TCP port
 * and replies to them. It runs as an applet or as an application.
 * Incoming requests are queued to a replier thread, and the request rate
 * and the wait per request are shown as bars.
 *
 * Parameters:
 *        Requests	maximum number of requests to be active
 *        Delay	request completion delay to simulate long server time
 *        Refresh	statistics refresh period
 *        Port		port to listen on
 *
 * Usage:
 * 	as applet parameters are passed via &lt;PARAM name=Parameter-Name Value=Parameter-Value>
 *      	java NIserver [ Parameter-Name Parameter-Value ]*
 */
public class NIserver extends Applet implements Runnable {
    /**
     * Initial window size; the Width and Height parameters override it, and draw scales both bars
     * to it.
     */
    public int m_Width = 700;			// width in pixel
    public int m_Height = 500;			// height in pixels

    /**
     * Size of the Request pool built in init. m_nRequests does not bound it; it only sets the full
     * scale of the wait bar.
     */
    private static final int MAX_REQUESTS = (50);
    private static final String PARAM_Requests = "Requests";
    private static final String PARAM_Refresh = "Refresh";
    private static final String PARAM_Height = "Height";
    private static final String PARAM_Width = "Width";
    private static final String PARAM_Delay = "Delay";
    private static final String PARAM_Port = "Port";
    private static final String PARAM_ID = "ID";
    private static final String PARAM_Font = "Font";
    private static final String PARAM_Bins = "Bins";
    private static final String PARAM_RequestSize = "RequestSize";
    private static final String PARAM_ReplySize = "ReplySize";
    private static final String PARAM_DisplayBW = "DisplayBW";
    private String[] m_Args;
    private Request[] m_Requests;			// requests blocks
    /**
     * m_inQ holds requests waiting for the Replier; m_freeQ holds idle Request blocks, and the
     * Replier puts each block back there when done.
     */
    private Queue m_inQ;
    private Queue m_freeQ;
    private Thread m_NIserver;

    private Accepter m_Accepter;				// accepting thread
    private Replier m_Replier;				// replying thread

    /**
     * Running totals since start: m_Processed counts requests and m_TotalTime sums their queue
     * waits in ms. m_Last and m_Time are the same figures per refresh period, averaged over the
     * bins.
     */
    private int m_Processed;
    private int m_TotalTime;
    private int m_Last;
    private int m_Time;
    /**
     * Ring buffers, one slot per refresh period, m_numBins slots long.
     */
    private int[] m_timeBins;
    private int[] m_reqBins;

    /**
     * Bar heights last drawn, so draw only paints or clears the difference.
     */
    private int m_oldReqH;
    private int m_oldTimeH;
    private Graphics m_Graphics;
    private boolean m_firstTime = true;


    // Parameters - all have somewhat reasonable defaults
    private int m_nRequests = 16;		// maximum number of outstanding requests
    private int m_Delay = 1;			// delay to add to response in milliseconds
    private int m_Refresh = 1000;		// statistics refresh period in ms
    private int m_Port = 1000;			// port to listen on
    private int m_ID = 1;			// server id
    private int m_fontSize = 18;		// font size to use
    private int m_numBins = 10;		// number of bins
    private int m_RequestSize = 1;		// request size
    private int m_ReplySize = 1;		// reply size
    private boolean m_DisplayBW = false;		// displey bandwidth

    /**
     * Main function to kick off the application version of the applet
     */
    public static void main(String[] args) {
        NIserverFrame frame = new NIserverFrame("Convoy Cluster Software Demo Server");
        NIserver server;

        // Showing the frame creates its native peer, so insets() gives real border sizes and the
        // applet added below can get a Graphics in init(). hide() keeps the peer.
        frame.show();
        frame.hide();

        // The args constructor makes getParameter read name-value pairs from the command line.
        server = new NIserver(args);
        frame.add("Center", server);

        // init must run before start, which starts the threads that init creates.
        server.init();
        server.start();

        // Add the frame borders so the applet area is m_Width by m_Height.
        frame.resize(frame.insets().left + frame.insets().right + server.m_Width,
                     frame.insets().top + frame.insets().bottom + server.m_Height);

        frame.show();
    }

    /** use it for applet only */
    public NIserver() {
    }

    /** use this constructor for stand alone */
    public NIserver(String[] args) {
        m_Args = args;
    }

    /** return information on this applet */
    public String getAppletInfo() {
        return(
            "NIserver - Networl+Interop server client\r\n(c) Example Corp., 1997. All rights reserved."
        );
    }

    /** return a string for a specified parameter key */
    public String getParameter(String key) {
        String value = null;

        // running as applet: parameters come from the page
        if (m_Args == null) {
            return super.getParameter(key);
        }
        // Arguments are read as name-value pairs with an exact, case-sensitive match. Stopping one
        // short of the end means a name given last with no value yields null. If a name repeats,
        // the later value wins: Port 2000 Port 3000 gives 3000.
        for (int i=0; i<m_Args.length-1; i++) {
            if (key.compareTo(m_Args[i]) == 0)
                value = new String(m_Args[i+1]);
        }
        return value;
    }

    /** return parameter info for the applet */
    public String[][] getParameterInfo() {
        return(
            new String[][]
        {
            { PARAM_Requests,	"int", "Maximum number of requests client generates"	},
            { PARAM_Height,		"int",	"Applet heigh in pixels"		},
            { PARAM_Width,		"int",	"Applet width in pixels"		},
            { PARAM_Delay,		"int",	"Request handling delay in milliseconds"	},
            { PARAM_Refresh,	"int",	"Statistics refresh period in milliseconds"},
            { PARAM_Port,		"int", "TCP port to connect to"	},
            { PARAM_Font,		"int", "Font size"		},
            { PARAM_ID,		"int", "Server ID"			},
            { PARAM_Bins,		"int", "Number of averaging bins"},
            { PARAM_RequestSize,"int", "Size of request packet in bytes"},
            { PARAM_ReplySize,	"int", "Size of reply packet in bytes"},
            { PARAM_DisplayBW,	"int", "1 - display BW, 0 - requests per sec"}
        }
        );
    }

    /** initialize the applet */
    public void init() {
        String param;	// temporary buffer

        // get and set parameters or leave defaults
        param = getParameter(PARAM_Requests);
        // A non-numeric value makes parseInt throw, so init does not complete; a missing one keeps
        // the default.
        if (param != null) {
            m_nRequests = Integer.parseInt(param);
        }

        param = getParameter(PARAM_Height);
        if (param != null) {
            m_Height = Integer.parseInt(param);
        }

        param = getParameter(PARAM_Width);
        if (param != null) {
            m_Width = Integer.parseInt(param);
        }

        param = getParameter(PARAM_Delay);
        if (param != null) {
            m_Delay = Integer.parseInt(param);
        }

        param = getParameter(PARAM_Refresh);
        if (param != null) {
            m_Refresh = Integer.parseInt(param);
        }

        param = getParameter(PARAM_ID);
        if (param != null) {
            m_ID = Integer.parseInt(param);
        }

        param = getParameter(PARAM_Port);
        if (param != null) {
            m_Port = Integer.parseInt(param);
        }

        param = getParameter(PARAM_Font);
        if (param != null) {
            m_fontSize = Integer.parseInt(param);
        }

        param = getParameter(PARAM_Bins);
        if (param != null) {
            m_numBins = Integer.parseInt(param);
        }

        param = getParameter(PARAM_RequestSize);
        if (param != null) {
            m_RequestSize = Integer.parseInt(param);
        }

        param = getParameter(PARAM_ReplySize);
        if (param != null) {
            m_ReplySize = Integer.parseInt(param);
        }

        param = getParameter(PARAM_DisplayBW);
        if (param != null) {
            // Any nonzero value selects the bandwidth display.
            if (Integer.parseInt(param) == 0) {
                m_DisplayBW = false;
            } else {
                m_DisplayBW = true;
            }
        }

        // Both sizes must be at least 1, because the Replier reads byte 0 of the request and
        // writes byte 0 of the reply.
        if (m_RequestSize < 1) {
            m_RequestSize = 1;
        }
        if (m_ReplySize < 1) {
            m_ReplySize = 1;
        }

        resize (m_Width, m_Height);

        // Kept for the statistics thread, which draws outside paint().
        m_Graphics = getGraphics();
        // m_numBins must be at least 1, because run() indexes slot 0 and divides by the bin count.
        m_reqBins = new int [m_numBins];
        m_timeBins = new int [m_numBins];
        for (int i=0; i<m_numBins; i++) {
            m_reqBins[i] = 0;
            m_timeBins[i] = 0;
        }

        m_inQ = new Queue();
        m_freeQ = new Queue();
        m_Requests = new Request[MAX_REQUESTS];
        // Every block starts on the free queue; m_inQ starts empty.
        for (int i=0; i<MAX_REQUESTS; i++) {
            m_Requests[i] = new Request();
            m_freeQ.enq(m_Requests[i]);
        }

        // This thread runs run(), the statistics loop.
        m_NIserver = new Thread(this);

        // The Replier gets copies of these values, so changing the fields later does not reach it.
        m_Replier = new Replier(m_inQ, m_freeQ, m_ID, m_Delay,
                                m_RequestSize, m_ReplySize);
        m_Accepter = new Accepter(m_inQ, m_freeQ, m_Port);

    }

    public void destroy() {
    }

    public void start() {
        m_NIserver.start();
        m_Replier.start();
        m_Accepter.start();
    }

    public void stop() {
        m_NIserver.stop();
        m_Replier.stop();
        m_Accepter.stop();
        // Stopped threads cannot be started again, and may keep request blocks: free the port and
        // build threads, queues and blocks anew for the next start.
        m_Accepter.close();
        init();
    }

    public void run() {
        // Each pass stores the last period's counts in the next ring slot and averages all slots.
        // Example: Refresh 500 and m_Last 40 give a rate of 40 * 1000 / 500 = 80 requests per
        // second. m_Time 200 gives 200 / 40 = 5 ms wait per request.
        int bin = 0;

        while (true) {
            // getProcessed and getTime reset the Replier's counters, so each slot covers one
            // refresh period.
            m_reqBins[bin] = m_Replier.getProcessed();
            m_Processed += m_reqBins[bin];
            m_timeBins[bin] = m_Replier.getTime();
            m_TotalTime += m_timeBins[bin];
            bin++;
            if (bin >= m_numBins) {
                bin = 0;
            }
            m_Last = 0;
            m_Time = 0;
            for (int i=0; i<m_numBins; i++) {
                m_Last += m_reqBins[i];
                m_Time += m_timeBins[i];
            }
            // Integer division truncates. Until the ring fills, the empty slots pull the averages
            // down.
            m_Last /= m_numBins;
            m_Time /= m_numBins;

            // Zero counts are guarded, so an idle server prints 0 instead of dividing by zero.
            System.out.println (
                "rate " + (m_Last * 1000 / m_Refresh) +
                " REQ: total " + m_Processed + " last " + m_Last +
                " WAIT: total " + (m_Processed==0? 0: (m_TotalTime / m_Processed)) +
                " last " + (m_Last==0? 0: (m_Time / m_Last))
            );
            draw(m_Graphics);
            try {
                Thread.sleep(m_Refresh);
            } catch (InterruptedException e) {
                // An interrupt stops all three threads.
                stop();
            }
        }
    }

    public synchronized void paint(Graphics g) {
        // A repaint may have erased the bars, so forget the old heights and draw the bars in full.
        m_oldReqH = 0;
        m_oldTimeH = 0;
        draw(g);
    }

    public synchronized void draw(Graphics g) {
        int h;
        int max;
        int maxTime;
        int rate;
        int time;

        // This runs once only. After the font is set, m_fontSize holds the line height in pixels,
        // which serves as the text baseline and the top of the bars. The applet and the kept
        // Graphics take the font too, so every later draw uses it.
        if (m_firstTime) {
            g.setFont(new Font("Terminal", Font.PLAIN, m_fontSize));
            setFont(g.getFont());
            m_Graphics.setFont(g.getFont());
            m_fontSize = m_Graphics.getFontMetrics().getHeight();
            m_firstTime = false;
        }
        rate = m_Last * 1000 / m_Refresh;
        time = m_Last == 0? 0: (m_Time / m_Last);

        // Clear just the text row; the bars are updated incrementally below.
        g.clearRect(10, 0, m_Width+50, m_fontSize+9);
        g.setColor(Color.black);
        if (m_DisplayBW) {
            // Bandwidth counts both directions. 80 requests/s with 1-byte requests and replies is
            // 160 B/s, shown in B/s against a full bar of 1024.
            rate *= m_RequestSize + m_ReplySize;
            if (rate < 1024) {
                g.drawString ("Bandwidth (B/sec):  " + rate, 10, m_fontSize);
                max = 1024;
            } else if (rate < (1024*1024)) {
                g.drawString ("Bandwidth (KB/sec):  " + (rate/1024), 10, m_fontSize);
                max = 1024*1024;
            } else {
                g.drawString ("Bandwidth (MB/sec):  " + (rate/(1024*1024)), 10, m_fontSize);
                max = 25*1024*1024;
            }
            maxTime = 500;
        } else {
            g.drawString ("Requests / second :  " + rate, 10, m_fontSize);
            // The Replier serves one request per delay, so at most 1000 / m_Delay per second. The
            // wait bar is full when m_nRequests requests are queued ahead, which is m_Delay *
            // m_nRequests ms. A Delay of 0 is scaled as 1 ms.
            max = 1000 / Math.max(m_Delay, 1);
            maxTime = Math.max(m_Delay, 1) * m_nRequests;
        }
        g.drawString ("Milliseconds wait / request :  " + time, (m_Width / 2) + 20, m_fontSize);

        // draw rate
        h = (m_Height - (m_fontSize + 20)) * rate / max;
        // Height is rate over max times the area below the text row, growing downward. Example:
        // Height 500 and line height 22 leave 458 px, and a rate of 500 out of 1000 gives 229 px.
        // Values above max extend past that area.
        g.setColor(Color.green);
        // Only the strip between the old and new heights is painted or cleared, overlapping it by
        // 2 px.
        if (h > m_oldReqH) {
            g.fill3DRect (
                10, m_fontSize + 10 + m_oldReqH - 2,
                m_Width/2 - 30, h - m_oldReqH + 2, true
            );
        } else
            if (h < m_oldReqH) { // clear top part
                g.clearRect(
                    10, m_fontSize + 10 + h - 2,
                    m_Width /2 - 30, m_oldReqH - h + 2
                );
            }
        m_oldReqH = h;

        // draw time
        h = (m_Height - (m_fontSize + 20)) * time / maxTime;
        // The wait bar uses the same scheme in the right half.
        g.setColor(Color.red);
        if (h > m_oldTimeH) {
            g.fill3DRect (
                m_Width/2 + 10, m_fontSize + 10 + m_oldTimeH - 2,
                m_Width/2 - 30, h - m_oldTimeH + 2, true
            );
        } else
            if (h < m_oldTimeH) { // clear top part
                g.clearRect(
                    m_Width/2 + 10, m_fontSize + 10 + h - 2,
                    m_Width/2 - 30, m_oldTimeH - h + 2
                );
            }
        m_oldTimeH = h;
    }
}
