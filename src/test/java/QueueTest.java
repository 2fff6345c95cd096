/*
 * Exercises Queue: ordered deq that blocks while empty, random removal taking each element once,
 * and last-occurrence search and remove.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

public class QueueTest {
    @Test
    public void deqReturnsInOrderAndBlocksUntilEnq() throws Exception {
        final Queue q = new Queue();
        q.enq("a");
        q.enq("b");
        assertEquals("a", q.deq());
        assertEquals("b", q.deq());

        final Object[] got = new Object[1];
        Thread t = new Thread() {
            public void run() {
                got[0] = q.deq();
            }
        };
        t.start();
        // The pause lets the thread block in deq; WAITING means it waits with no timeout.
        Thread.sleep(200);
        assertEquals(Thread.State.WAITING, t.getState());
        q.enq("c");
        t.join(2000);
        assertEquals("c", got[0]);
    }

    @Test
    public void deqRandomTakesEachElementOnce() {
        Queue q = new Queue();
        Set<Object> taken = new HashSet<Object>();
        for (int i = 0; i < 20; i++) {
            q.enq(Integer.valueOf(i));
        }
        for (int i = 0; i < 20; i++) {
            // HashSet.add is false on a repeat, so each true here means deqRandom returned a new
            // element.
            assertTrue(taken.add(q.deqRandom()));
        }
        assertTrue(q.empty());
    }

    @Test
    public void searchAndRemoveUseTheLastOccurrence() {
        Queue q = new Queue();
        assertNull(q.head());
        q.enq("a");
        q.enq("b");
        q.enq("a");
        // search counts from the tail starting at 1: the last a gives 1, b gives 2.
        assertEquals(1, q.search("a"));
        assertEquals(2, q.search("b"));
        assertEquals(-1, q.search("x"));
        assertTrue(q.remove("a"));
        assertFalse(q.remove("x"));
        assertEquals(2, q.size());
        // remove took the last a, leaving a, b: b sits at index 1 and a is still the head.
        assertEquals("b", q.elementAt(1));
        assertEquals("a", q.head());
    }
}
