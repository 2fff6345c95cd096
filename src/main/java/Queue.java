import java.util.Vector;

/**
 * Synchronized queue with blocking enq()/deq() operations.
 */
public class Queue extends Vector {
    /**
     * Number of threads waiting in deq or deqRandom; enq notifies only when some are waiting.
     */
    private int blocked = 0;

    /**
     * place object into a queue. a waiting thread is notified
     */
    public synchronized Object enq(Object obj) {
        this.addElement(obj);
        if (blocked > 0) {
            // One element was added, so waking one waiter is enough.
            this.notify();
        }
        return obj;
    }

    /**
     * retrieve oldest object from the queue. If it is empty, block till
     * a new element is inserted
     */
    public synchronized Object deq() {
        Object obj = null;

        // A loop rather than an if: a woken thread re-checks, since another thread may have taken
        // the element first. Interrupts are ignored and the wait resumes.
        while (this.size() == 0) {
            blocked++;
            try {
                wait();
            } catch (InterruptedException e) {
            }
            blocked--;
        }
        obj = this.elementAt(0);
        this.removeElementAt(0);
        return obj;
    }

    /**
     * retrieve a randomly chosen object from the queue. If it is empty, block till
     * a new element is inserted
     */
    public synchronized Object deqRandom() {
        Object obj = null;

        while (this.size() == 0) {
            blocked++;
            try {
                wait();
            } catch (InterruptedException e) {
            }
            blocked--;
        }
        // Math.random is in [0,1), so the index is 0 to size-1.
        int index = (int)(Math.random() * this.size());
        obj = this.elementAt(index);
        this.removeElementAt(index);
        return obj;
    }
    /**
     * returns head of the queue. if empty, return null.
     */
    public synchronized Object head() {
        if (this.size() == 0) {
            return null;
        }
        return this.elementAt(0);
    }

    /**
     * check if any objects in the queue.
     * @return true if empty, false otherwise
     */
    public synchronized boolean empty() {
        if (this.size() != 0) {
            return false;
        }
        return true;
    }

    /**
     * scan  to see if object is listed
     * @param object object to look for
     * @return  the 1-based position from the top of the stack:
     * the top object is at distance 1, the next is
     * at distance 2, and so on
     */
    public synchronized int search(Object object) {
        // The last occurrence counts. Example: with size 5, index 4 gives 1 and index 0 gives 5.
        int i = this.lastIndexOf(object);
        if (i >= 0)
            return(this.size() - i);
        else
            return -1;
    }

    /**
     * remove an object from the vector
     * @return  true if object was found and was removed, false - otherwise
     */
    public synchronized boolean remove(Object object) {
        // With duplicates, only the last occurrence is removed.
        int i = this.lastIndexOf(object);
        if (i >= 0) {
            this.removeElementAt(i);
            return true;
        }
        return false;
    }

}
