import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.Socket;
import org.junit.After;
import org.junit.Test;

/** Both programs started as their main starts them, under a display. */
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

    @Test
    public void serverRepliesWithItsIdAndCountsTheRequest() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        int port = Loopback.freePort();
        NIserver.main(new String[] { "Port", "" + port, "ID", "6" });

        Socket s = Loopback.connect(port);
        s.getOutputStream().write(0xbf);
        assertEquals(6, s.getInputStream().read());
        s.close();
        for (int i = 0; i < 50 && printed.toString().indexOf("REQ: total 1 ") < 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(printed.toString(), printed.toString().indexOf("REQ: total 1 ") >= 0);
    }

    @Test
    public void clientFramesTilesInTheColourAndNumberOfTheServer() throws Exception {
        int port = Loopback.freePort();
        NIserver.main(new String[] { "Port", "" + port, "ID", "5" });
        Loopback.connect(port).close();
        NIdemo.main(new String[] { "Address", "127.0.0.1", "Port", "" + port });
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
            magenta = 0;
            white = 0;
            for (int x = 0; x < shot.getWidth(); x++) {
                for (int y = 0; y < shot.getHeight(); y++) {
                    int rgb = shot.getRGB(x, y) & 0xffffff;
                    if (rgb == 0xff00ff) magenta++;
                    if (rgb == 0xffffff) white++;
                }
            }
        }
        assertTrue("magenta pixels: " + magenta, magenta >= 1000);
        assertTrue(white > 0);
    }
}
