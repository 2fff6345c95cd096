import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.After;
import org.junit.Test;

/** Both programs started as their main starts them, under a display, and the client's restart. */
public class JobsTest {
    private final PrintStream stdout = System.out;

    /**
     * Stops the client's Requesters, so nothing more is requested or drawn. Its drawing thread is
     * left alone: stopped in the middle of a draw, it would keep AWT's lock for good.
     */
    @After
    public void quietClient() throws Exception {
        System.setOut(stdout);
        for (Frame f : Frame.getFrames()) {
            if (f instanceof NIdemoFrame) {
                Field requesters = NIdemo.class.getDeclaredField("m_Requesters");
                requesters.setAccessible(true);
                for (Thread t : (Thread[])requesters.get(f.getComponent(0))) {
                    t.stop();
                }
            }
        }
    }

    private static int request(int port) throws Exception {
        Socket s = Loopback.connect(port);
        s.setSoTimeout(5000);
        s.getOutputStream().write(0xbf);
        int id = s.getInputStream().read();
        s.close();
        return id;
    }

    private static void awaitLine(ByteArrayOutputStream printed, String part) throws Exception {
        for (int i = 0; i < 50 && printed.toString().indexOf(part) < 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(printed.toString(), printed.toString().indexOf(part) >= 0);
    }

    private static int count(BufferedImage img, int rgb) {
        int n = 0;
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                if ((img.getRGB(x, y) & 0xffffff) == rgb) n++;
            }
        }
        return n;
    }

    @Test(timeout = 30000)
    public void serverRepliesWithItsIdCountsTheRequestAndResumes() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        int port = Loopback.freePort();
        // Delay 0: no pause per request, and the bars are scaled as for 1 ms.
        NIserver.main(new String[] { "Port", "" + port, "ID", "6", "Delay", "0" });
        NIserver server = null;
        for (Frame f : Frame.getFrames()) {
            if (f instanceof NIserverFrame) server = (NIserver)f.getComponent(0);
        }

        assertEquals(6, request(port));
        awaitLine(printed, "REQ: total 1 ");
        // As when its page is left and visited again, between two statistics passes.
        Thread.sleep(200);
        server.stop();
        server.start();
        assertEquals(6, request(port));
        awaitLine(printed, "REQ: total 2 ");
    }

    @Test
    public void clientFramesTilesInTheColourAndNumberOfTheServer() throws Exception {
        int port = Loopback.freePort();
        NIserver.main(new String[] { "Port", "" + port, "ID", "5" });
        Loopback.connect(port).close();
        // 15 tiles, fewer than the 16 requests.
        NIdemo.main(new String[] { "Address", "127.0.0.1", "Port", "" + port, "VBlocks", "3" });
        NIdemo client = null;
        for (Frame f : Frame.getFrames()) {
            if (f instanceof NIdemoFrame) client = (NIdemo)f.getComponent(0);
        }

        // Server 5 frames its tiles in magenta (255, 0, 255) and writes the 5 in white.
        Robot robot = new Robot();
        int magenta = 0, white = 0;
        for (int i = 0; i < 100 && (magenta < 1000 || white == 0); i++) {
            Thread.sleep(100);
            BufferedImage shot = robot.createScreenCapture(
                    new Rectangle(client.getLocationOnScreen(), client.getSize()));
            magenta = count(shot, 0xff00ff);
            white = count(shot, 0xffffff);
        }
        assertTrue("magenta pixels: " + magenta, magenta >= 1000);
        assertTrue(white > 0);
    }

    @Test(timeout = 30000)
    public void clientDrawsAgainAfterStopAndStart() throws Exception {
        int port = Loopback.freePort();
        ServerSocket ss = Loopback.serve("127.0.0.1", port, new byte[] { 5 });
        // Off screen: a thread stopped in the middle of a draw on screen can keep AWT's lock.
        final BufferedImage shot = new BufferedImage(1020, 760, BufferedImage.TYPE_INT_RGB);
        NIdemo client = new NIdemo(new String[] { "Address", "127.0.0.1", "Port", "" + port }) {
            public Graphics getGraphics() {
                return shot.getGraphics();
            }
        };
        client.init();
        client.start();
        while (count(shot, 0xff00ff) == 0) Thread.sleep(100);
        // As when its page is left and visited again, with requests out.
        client.stop();
        shot.getGraphics().clearRect(0, 0, 1020, 760);
        client.start();
        while (count(shot, 0xff00ff) == 0) Thread.sleep(100);
        client.stop();
        ss.close();
    }
}
