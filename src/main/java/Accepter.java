import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Moves accepted connections onto m_inQ, each wrapped in a Request taken from m_freeQ.
 */
class Accepter extends Thread 
{
	private Queue		m_inQ;
	private Queue		m_freeQ;
	private int			m_Port;
	private ServerSocket	m_Socket;
	
	public Accepter( Queue in_queue, Queue free_queue, int port )
	{
		m_inQ = in_queue;
		m_freeQ = free_queue;
		m_Port = port;
	};

	public void run() 
	{
		try {
			m_Socket = new ServerSocket(m_Port);
		}
		catch( IOException ioe ){
			System.out.println("Exception: " + ioe.getMessage() );
			return;
		}
		while( true ){
			// A free Request is taken before accepting, so this blocks until one is available.
			Request currReq = (Request)(m_freeQ.deq()); 
			Socket soc = null;
			try {
				soc = m_Socket.accept();
				// Linger of zero makes close reset the connection instead of waiting for unsent
				// data.
				soc.setSoLinger(true, 0);
				soc.setSoTimeout(5000);
				soc.setTcpNoDelay(true);
			}
			catch( IOException ioe ){
				// close() ends the loop; a stopped thread can still be waiting in accept.
				if( m_Socket.isClosed() )
					return;
				System.out.println("Exception: " + ioe.getMessage() );
				// A failed accept hands the Request back so the free pool does not shrink, and a
				// socket accepted before the failure is closed.
				m_freeQ.enq(currReq);
				try {
					if( soc != null )
						soc.close();
				}
				catch( IOException e ){
				}
				continue;
			}
			
			currReq.arrival = System.currentTimeMillis();
			currReq.socket = soc;
			m_inQ.enq(currReq);
		}
	}

	/**
	 * Closes the listening socket, if there is one, which frees the port.
	 */
	public void close()
	{
		try {
			if( m_Socket != null )
				m_Socket.close();
		}
		catch( IOException ioe ){
		}
	}
}
