/*
 * Checks that server and client constructors read arguments as name-value pairs alike.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ParameterTest {
    /**
     * Port occurs twice and the later 3000 must win; Delay ends the array without a value, so it
     * reads as null.
     */
    private static final String[] ARGS = { "Port", "2000", "ID", "4", "Port", "3000", "Delay" };

    @Test
    public void bothProgramsReadNameValuePairs() {
        NIserver server = new NIserver(ARGS);
        NIdemo client = new NIdemo(ARGS);
        assertEquals("4", server.getParameter("ID"));
        assertEquals("3000", server.getParameter("Port"));
        assertNull(server.getParameter("Delay"));
        assertEquals("4", client.getParameter("ID"));
        assertEquals("3000", client.getParameter("Port"));
        assertNull(client.getParameter("Delay"));
    }
}
