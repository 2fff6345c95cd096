/*
 * Pairs an accepted socket with its arrival time, from which Replier measures time spent queued.
 */
import java.net.Socket;

class Request {
    public long     arrival;
    public Socket   socket;

    public Request() {
    }
}
