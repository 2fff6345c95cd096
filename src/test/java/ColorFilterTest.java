/*
 * Checks each ColorFilter type, made with 200 and 150, on one pixel; alpha 0x80 must survive every
 * type.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ColorFilterTest {
    private static int filter(int type, int rgb) {
        return new ColorFilter(type, 200, 150).filterRGB(0, 0, rgb);
    }

    @Test
    public void typesSetOrRotateChannelsAndKeepAlpha() {
        // alpha 0x80, red 240, green 160, blue 16
        int px = 0x80F0A010;
        assertEquals(0x809696C8, filter(0, px));
        assertEquals(0x8096C810, filter(1, px));
        assertEquals(0x80C89610, filter(2, px));
        // Type 3 gives red the old green, type 4 gives red the old blue: both rotate the channels.
        assertEquals(0x80A010F0, filter(3, px));
        assertEquals(0x8010F0A0, filter(4, px));
        assertEquals(px, filter(5, px));
    }
}
