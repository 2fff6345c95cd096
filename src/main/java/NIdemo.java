/*
 * Shows an image split into a grid of blocks and prints per-second throughput above it. init
 * builds the blocks, the ColorFilter objects and m_Requests Requester threads, each handed m_outQ
 * and m_toDrawQ. run takes blocks from m_toDrawQ and acts on their state: an OUT block greys its
 * target cell and goes to m_outQ, and an IN block gets a coloured frame and joins m_inQ. guard
 * then moves random m_inQ blocks back out. m_Blocks, the queues and m_fontSize are shared by init,
 * run and paint, so init must run before start.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ImageFilter;

public class NIdemo extends Applet implements Runnable {
	/**
	 * Default display size in pixels; init replaces it from the Width and Height parameters, and
	 * main sizes the frame from it.
	 */
	public int 		m_Width = 1020;
	public int 		m_Height = 760;

	private Thread				m_NIdemo = null;
	private Graphics			m_Graphics;
	private Image				m_Image;
	private Block[]				m_Blocks;
	private ImageFilter[]		m_Filters;
	private int					m_CurrImage;
	private long				m_loadTime;
	private String[]			m_Args;
	private Requester[]			m_Requesters;
	private int					m_nImgWidth;
	private int					m_nImgHeight;
	private int					m_nBlkWidth;
	private int					m_nBlkHeight;
	private boolean				m_Loaded = false;
	private Queue				m_toDrawQ;
	private Queue				m_inQ;
	private Queue				m_outQ;
	private int					m_nBlocks;

	private boolean				m_StandAlone = false;

	private boolean				m_firstTime = true;

	/**
	 * Number of used entries in m_Address: 1, or 2 once Address2 is given.
	 */
	private int 	m_addresses = 1;

	private int 	m_Requests = 16;
	private int 	m_HBlocks = 5;
	private int 	m_VBlocks = 5;
	private int 	m_Delay = 1;
	/**
	 * Zero or less means the images are loaded once; a positive value reloads them every m_Reload
	 * milliseconds.
	 */
	private int		m_Reload;
	private int 	m_NumImages = 25;
	/**
	 * Capped at NUM_FILTERS by init; sizes each Block's filtered array and is passed to every
	 * Requester.
	 */
	private int 	m_nFilters = NUM_FILTERS;
	private String	m_ImageName = "images/img.gif";
	private String	[] m_Address = new String[2];
	private int		m_Port = 1000;
	/**
	 * Starts as a point size; the first paint replaces it with the Courier line height in pixels,
	 * and run shifts the grid down by m_fontSize + 10 to leave room for the status line.
	 */
	private int		m_fontSize = 26;
	private int		m_Intensity = 200;
	private int		m_Threshold = 150;
	private int		m_RequestSize = 1;
	private int		m_ReplySize = 1;
	private boolean m_DisplayBW = false;
	private static final int		NUM_FILTERS = 6;

	private static final String PARAM_Requests = "Requests";
	private static final String PARAM_ImageName = "ImageName";
	private static final String PARAM_HBlocks = "HBlocks";
	private static final String PARAM_VBlocks = "VBlocks";
	private static final String PARAM_Height = "Height";
	private static final String PARAM_Width = "Width";
	private static final String PARAM_Delay = "Delay";
	private static final String PARAM_Reload = "Reload";
	private static final String PARAM_NumImages = "NumImages";
	private static final String PARAM_Filters = "Filters";
	private static final String PARAM_Address = "Address";
	private static final String PARAM_Address2 = "Address2";
	private static final String PARAM_Port = "Port";
	private static final String PARAM_Font = "Font";
	private static final String PARAM_Intensity = "Intensity";
	private static final String PARAM_Threshold = "Threshold";
	private static final String PARAM_RequestSize = "RequestSize";
	private static final String PARAM_ReplySize = "ReplySize";
	private static final String PARAM_DisplayBW = "DisplayBW";

	public static void main(String[] args) {
		NIdemoFrame f= new NIdemoFrame("Convoy Cluster Software Demo Client");
		// Showing the frame once creates its native peer, so insets() reports real border sizes
		// and the applet added to it can obtain a Graphics in init.
		f.show();
		f.hide();

		NIdemo	NIdemo_applet = new NIdemo(args);

		f.add("Center", NIdemo_applet);
		NIdemo_applet.init();
		NIdemo_applet.start();

		// Grows the frame by its borders so that the applet area is exactly m_Width by m_Height.
		f.resize(f.insets().left + f.insets().right + NIdemo_applet.m_Width, f.insets().top + f.insets().bottom + NIdemo_applet.m_Height);
		f.show();
	}

	public NIdemo() {
		super();
	}

	/**
	 * Marks a standalone run, where getParameter reads name/value pairs from the command line
	 * instead of the applet tag.
	 */
	public NIdemo(String[] args) {
		super();
		m_StandAlone = true;
		m_Args = args;
	}

	public String getAppletInfo()
	{
		return "NIdemo - Networl+Interop demo client\r\n" +
			   "(c) Example Labs, Inc., 1997. All rights reserved.";
	}

	public String getParameter(String name)
	{
	    if( !m_StandAlone )
		    return super.getParameter( name );

		String value = null;
		// Scans consecutive name/value pairs: for args Port 2000 Requests 8, Port yields 2000. A
		// later duplicate wins, and a name in the last slot has no value and is ignored.
		for( int i=0; i<m_Args.length-1; i++){
			if( name.compareTo(m_Args[i])==0 ) 
				value = new String( m_Args[i+1]);
		}
		return value;
	}

	public String[][] getParameterInfo()	{
		String[][] pinfo = {
			{ PARAM_Requests,	"int",		"Number of outstanding requests to the servers" },
			{ PARAM_ImageName,	"String",	"Name of the background image" },
			{ PARAM_HBlocks,	"int",		"Number of horizontal blocks" },
			{ PARAM_VBlocks,	"int",		"Number of vertical blocks" },
			{ PARAM_Height,		"int",		"Applet heigh in pixels" },
			{ PARAM_Width,		"int",		"Applet width in pixels" },
			{ PARAM_Delay,		"int",		"Delay between frames in milliseconds" },
			{ PARAM_Reload,		"int",		"Image reload rate in milliseconds" },
			{ PARAM_NumImages,	"int",		"Number of images to cycle through" },
			{ PARAM_Filters,	"int",		"Number of filters to use" },
			{ PARAM_Address,	"String",	"IP address of the server" },
			{ PARAM_Address2,	"String",	"second IP address of the server" },
			{ PARAM_Port,		"int",		"TCP port to connect to" },
			{ PARAM_Font,		"int",		"Font size" },
			{ PARAM_Intensity,	"int",		"Intensity of the channel being filtered" },
			{ PARAM_Threshold,	"int",		"Threshold value other channels cannot exceed" },
			{ PARAM_RequestSize,	"int",		"Size of request packet in bytes" },
			{ PARAM_ReplySize,	"int",		"Size of reply packet in bytes" },
			{ PARAM_DisplayBW,	"int",		"1 - display BW, 0 - requests per sec" },
		};
		return pinfo;
	}

	/**
	 * Reads every parameter, keeping the defaults for missing ones, then rebuilds all filters,
	 * queues, blocks and requesters; stop calls it again so a later start gets fresh objects. A
	 * non-numeric value makes Integer.parseInt throw NumberFormatException.
	 */
	public void init() {
		String param;

	    if( (param = getParameter(PARAM_Requests)) != null )
		    m_Requests = Integer.parseInt( param );

	    if( (param = getParameter(PARAM_ImageName)) != null )
		    m_ImageName = param;

	    if( (param = getParameter(PARAM_HBlocks)) != null )
		    m_HBlocks = Integer.parseInt( param );

	    if( (param = getParameter(PARAM_VBlocks)) != null )
		    m_VBlocks = Integer.parseInt( param );

	    if( (param = getParameter(PARAM_Height)) != null )
		    m_Height= Integer.parseInt( param );

	    if( (param = getParameter(PARAM_Width)) != null )
		    m_Width = Integer.parseInt( param );

	    if( (param = getParameter(PARAM_Delay)) != null )
		    m_Delay= Integer.parseInt( param );

	    if( (param = getParameter(PARAM_Reload)) != null )
		    m_Reload= Integer.parseInt( param );

	    if( (param = getParameter(PARAM_NumImages)) != null )
		    m_NumImages = Integer.parseInt( param );

	    if( (param = getParameter(PARAM_Filters)) != null )
		    m_nFilters = Integer.parseInt( param );

	    if( (param = getParameter(PARAM_Address)) != null )
		    m_Address[0] = param;

	    if( (param = getParameter(PARAM_Address2)) != null ) {
		    m_Address[1] = param;
				m_addresses = 2;
		}

	    if( (param = getParameter(PARAM_Port)) != null )
		    m_Port = Integer.parseInt( param );

	    if( (param = getParameter(PARAM_Font)) != null )
		    m_fontSize = Integer.parseInt( param );

	    if( (param = getParameter(PARAM_Intensity)) != null )
		    m_Intensity = Integer.parseInt( param );

	    if( (param = getParameter(PARAM_Threshold)) != null )
		    m_Threshold = Integer.parseInt( param );

	    if( (param = getParameter(PARAM_RequestSize)) != null )
		    m_RequestSize = Integer.parseInt( param );

	    if( (param = getParameter(PARAM_ReplySize)) != null )
		    m_ReplySize= Integer.parseInt( param );

	    if( (param = getParameter(PARAM_DisplayBW)) != null ){
			if( Integer.parseInt( param ) == 0 )
				m_DisplayBW = false;
			else
				m_DisplayBW = true;
		}

		// Keeps m_nFilters within the number of ColorFilter objects built below.
		if( m_nFilters > NUM_FILTERS )
			m_nFilters = NUM_FILTERS;

		// Each served request therefore counts at least two bytes in the bandwidth figure.
		if( m_RequestSize < 1 )
			m_RequestSize=1;
		if( m_ReplySize < 1 )
			m_ReplySize=1;

		resize( m_Width, m_Height );
		// run draws on this Graphics directly, outside paint.
		m_Graphics = getGraphics();

		// Create the filters
		m_Filters = new ColorFilter[NUM_FILTERS];
		// All NUM_FILTERS filters are built regardless of m_nFilters; the index i selects the
		// colour transform in ColorFilter.
		for( int i=0; i<NUM_FILTERS; i++ ){
			m_Filters[i] = new ColorFilter( i, m_Intensity, m_Threshold );
		}

		m_toDrawQ = new Queue();
		m_inQ = new Queue();
		m_outQ = new Queue();

		// Create the blocks
		m_nBlocks = m_HBlocks * m_VBlocks;
		m_Blocks = new Block[m_nBlocks];

		// Every block starts in STATE_INITIAL on m_toDrawQ, so run draws each original image once
		// as it first dequeues it.
		for( int i=0; i<m_nBlocks; i++ ){
			m_Blocks[i] = new Block( m_nFilters );
			m_toDrawQ.enq( m_Blocks[i] );
		}

		// guard keeps m_Requests blocks out, so there cannot be more requests than blocks.
		if( m_Requests > m_nBlocks )
			m_Requests = m_nBlocks;

		// Create the Requesters
		m_Requesters = new Requester[m_Requests];
		// Each Requester gets its index, the shared m_outQ and m_toDrawQ, the address list and
		// count, and the delay and size settings.
		for( int i=0; i<m_Requests; i++ )
			m_Requesters[i] = new Requester( i, m_outQ, m_toDrawQ, m_Address,
					m_addresses, m_Port, m_nFilters, m_Delay, m_RequestSize,
					m_ReplySize);
	}

	public void destroy() {
		stop();
		if (m_NIdemo != null) {
			m_NIdemo.destroy();
			m_NIdemo = null;

			// Stop the requesters
			for( int i=0; i<m_Requests; i++ ){
				m_Requesters[i].destroy();
			}
		}
	}

	/**
	 * Does nothing while the run thread exists; otherwise it starts that thread and every
	 * requester.
	 */
	public void start() {
		if (m_NIdemo == null) {
			m_NIdemo = new Thread(this);
			m_NIdemo.start();

			// Start the requesters
			for( int i=0; i<m_Requests; i++ ){
				m_Requesters[i].start();
			}
		}
	}

	public void stop() {
		if (m_NIdemo != null) {
			m_NIdemo.stop();
			m_NIdemo = null;

			// Stop the requesters
			for( int i=0; i<m_Requests; i++ ){
				m_Requesters[i].stop();
			}

			// Stopped threads cannot be started again, and drop the blocks they held: build
			// queues, blocks and requesters anew for the next start.
			init();
		}
	}

	public void run() {
		Block currBlock;
		Block cell;
		int nDraws = 0;
		long totDelays = 0;
		long currTime;
		long lastTime = 0;

		// Frame colours for a block's filter value, read as colR[f], colG[f], colB[f]. Each table
		// has 33 entries, covering the indices 1 to 32 that the check below lets through.
		int[] colR =
		{ 0, 0, 0, 255, 0, 255, 255, 0, 0, 170, 0, 170,
		  170, 0, 0, 85, 0, 85, 85, 0, 170, 255, 170, 0, 255, 0, 85, 255, 85,
		   0, 255, 170, 0};

		int[] colG =
		{ 0, 0, 255, 0, 255, 0, 255, 0, 170, 0, 170, 0,
		  170, 0, 85, 0, 85, 0, 85, 170, 255, 0, 0, 255, 170, 85, 255, 0, 0,
		   255, 85, 85, 85};

		int[] colB =
		{ 0, 255, 0, 0, 255, 255, 0, 170, 0, 0, 170, 170,
		  0, 85, 0, 0, 85, 85, 0, 255, 0, 170, 255, 170, 0, 255, 0, 85, 255, 85,
		   0, 0, 170};

		m_CurrImage = 1;
		// Waits until every block image has loaded before the first draw.
		loadImage();
		repaint();

		lastTime = System.currentTimeMillis();

		while( true ) {
			// Takes the next block from m_toDrawQ, which is fed by init, the default case below
			// and guard.
			currBlock=(Block)(m_toDrawQ.deq());

			switch( currBlock.state ){
			case Block.STATE_OUT:	// clear the cell to gray and pass the block on
				// guard set index to a random cell, so the grey fill lands on that cell, not
				// necessarily where this block was last drawn.
				cell = m_Blocks[currBlock.index];
				m_Graphics.setColor(Color.gray);
				m_Graphics.fillRect( cell.x, cell.y + m_fontSize + 10, m_nBlkWidth,
					m_nBlkHeight );
				m_outQ.enq( currBlock );
				break;

			case Block.STATE_IN:	// what we are really waiting for
				// Counts this draw and its delay toward the next per-second status line.
				nDraws++;
				totDelays += currBlock.delay;
				cell = m_Blocks[currBlock.index];
				// Filter values 1 to NUM_FILTERS * 5 + 2, that is 1 to 32, draw the image with a
				// frame colour from the tables; 0 or larger values draw no image, only a black
				// frame.
				if( currBlock.filter != 0 && currBlock.filter <= NUM_FILTERS * 5 + 2 )
				{
					m_Graphics.drawImage( currBlock.original, cell.x, cell.y + m_fontSize + 10, null);
					m_Graphics.setColor(new Color( colR[currBlock.filter],
						colG[currBlock.filter], colB[currBlock.filter] ) );
				} else
					m_Graphics.setColor(Color.black);
				// Three nested rectangles, each one pixel inside the last, form a three-pixel
				// border.
				m_Graphics.drawRect( cell.x, cell.y+m_fontSize+10,
					m_nBlkWidth-1, m_nBlkHeight-1 );
				m_Graphics.drawRect( cell.x+1, cell.y+m_fontSize+10+1,
					m_nBlkWidth-3, m_nBlkHeight-3 );
				m_Graphics.drawRect( cell.x+2, cell.y+m_fontSize+10+2,
					m_nBlkWidth-5, m_nBlkHeight-5 );
				// Nonzero filter values are written in white at the cell's center.
				if( currBlock.filter != 0 ) {
					m_Graphics.setColor(Color.white);
					m_Graphics.drawString( String.valueOf(currBlock.filter), cell.x +
						m_nBlkWidth/2, m_fontSize + 10 + cell.y + m_nBlkHeight/2 );
				}
				// Records the target cell as shown, then parks the block in m_inQ, where guard can
				// pick it.
				cell.stateP = Block.STATE_IN;
				m_inQ.enq( currBlock );
				guard();
				break;

			default: // just repaint it and send to m_inQ
				// A block seen for the first time is drawn at its own position, marked IN and
				// queued both for another draw pass and for m_inQ.
				m_Graphics.drawImage( currBlock.original, currBlock.x, currBlock.y + m_fontSize + 10, null);
				currBlock.state=Block.STATE_IN;
				currBlock.stateP=Block.STATE_IN;
				m_toDrawQ.enq( currBlock );
				m_inQ.enq( currBlock );
				guard();
				break;
			}

			currTime = System.currentTimeMillis();
			// A positive m_Reload forces a full reload once that much time has passed since the
			// last load; the grid area is cleared and continue skips the status update for this
			// pass.
			if( m_Reload > 0 && m_loadTime + m_Reload < currTime ) {
				m_Graphics.clearRect( 0, (m_fontSize + 9), m_Width, m_Height );
				loadImage();
				continue;
			}
				

			if( lastTime + 1000 < currTime ) {
				// The check above keeps the elapsed time over 1000 ms, so the whole-second divisor
				// is at least 1: 300 draws over 2500 ms give 300 / 2 = 150.
				int per_sec = nDraws / (int)((currTime - lastTime) / 1000 );
				// Average delay per draw over the interval, or 0 when nothing was drawn.
				long del = nDraws == 0 ? 0 : totDelays / nDraws;
				nDraws	= 0;
				totDelays = 0;
				lastTime = currTime;

				m_Graphics.setColor(Color.black);
				m_Graphics.clearRect(10, 0, m_Width, (m_fontSize + 9));
				m_Graphics.setFont(new Font("Terminal", Font.PLAIN, m_fontSize));
				if( m_DisplayBW ){
					// Counts RequestSize + ReplySize bytes per request: 150 requests with sizes 1
					// and 1 give 300 B/sec, while 2000 bytes print as 1 KB/sec by integer
					// division.
					int bandwidth = per_sec * (m_RequestSize+m_ReplySize);
					if( bandwidth < 1024 )
						m_Graphics.drawString("Bandwidth (B/sec) : " + bandwidth
						+ "      Milliseconds wait / request : " + del, 10, m_fontSize );
					else if( bandwidth < 1024*1024 )
						m_Graphics.drawString("Bandwidth (KB/sec) : " +
							bandwidth / 1024
							+ "      Milliseconds wait / request : " + del, 10, m_fontSize );
					else
						m_Graphics.drawString("Bandwidth (MB/sec) : " +
							bandwidth / (1024 * 1024)
							+ "      Milliseconds wait / request : " + del, 10, m_fontSize );
				} else
					m_Graphics.drawString("Requests / sec : " + per_sec
					+ "      Milliseconds wait / request : " + del, 10, m_fontSize );
			}
		}
	}

	public void paint( Graphics g ){
		// Once the images are loaded, paint only clears the damaged area; the blocks are drawn
		// only by run.
		if( m_Loaded )	{
			Rectangle rec = g.getClipRect();
			g.clearRect( rec.x, rec.y, rec.width, rec.height );
		} else
			g.drawString( "Loading image...", 10, 20 );

		if( m_firstTime ){
			g.setFont(new Font("Courier", Font.PLAIN, m_fontSize));
			// Replaces the configured size with the Courier line height in pixels, which run uses
			// for the status line and the grid offset.
			m_fontSize = g.getFontMetrics().getHeight();
			m_firstTime = false;
		}
	}

	/**
	 * Keeps at least m_Requests blocks outside m_inQ. While m_inQ holds more than m_nBlocks -
	 * m_Requests blocks, a random one is marked OUT, given a random target cell and sent to
	 * m_toDrawQ. With 25 blocks and 16 requests, m_inQ may hold 9, and the tenth arrival sends one
	 * back out.
	 */
	private void guard()	{
		Block long_out;

		while( m_nBlocks - m_inQ.size() < m_Requests ) {
			long_out = (Block)m_inQ.deqRandom();
			long_out.state=Block.STATE_OUT;
			// Math.random() is below 1, so the index always falls in 0 to m_nBlocks - 1.
			long_out.index = (int)(Math.random() * m_nBlocks);
			m_Blocks[long_out.index].stateP=Block.STATE_OUT;
			m_toDrawQ.enq( long_out );
		}
	}

	/**
	 * Loads one image per block, named by inserting the 1-based block number before the first dot,
	 * so images/img.gif gives images/img1.gif to images/img25.gif for 25 blocks. A MediaTracker
	 * waits for all of them; on interruption or any load error the method returns early and leaves
	 * the block positions as they were.
	 */
	private void loadImage()
	{
		MediaTracker t = new MediaTracker(this);
		// Stamped before loading, so the reload interval in run counts from the start of the load.
		m_loadTime = System.currentTimeMillis();

		String fileName = new String();

		for( int i=0; i<m_nBlocks; i++ ) {
			int k = m_ImageName.indexOf(".");
			fileName = m_ImageName.substring(0,k) + Integer.toString(i+1)
				+ m_ImageName.substring(k);
			// A standalone run reads files relative to the working directory; an applet resolves
			// the path against its document base.
			if( m_StandAlone )
				m_Blocks[i].original = Toolkit.getDefaultToolkit().getImage( fileName );
			else
				m_Blocks[i].original = getImage(getDocumentBase(), fileName);
			t.addImage( m_Blocks[i].original, 0 );
		}

		try {
			t.waitForAll();
		} catch ( InterruptedException e ) {
			System.out.println( "Error loading image: " + fileName );
			return;
		} 
		m_Loaded = !t.isErrorAny();
		if( !m_Loaded )
		{
			System.out.println( "Error loading image: " + fileName );
			return;
		}

		// Places blocks row by row, m_HBlocks per row: with 5 across, block 7 sits in column 2,
		// row 1. The shared block size ends as the last image's width and height.
		for( int i=0; i<m_nBlocks; i++ ) {
			m_nBlkWidth = m_Blocks[i].original.getWidth( this );
			m_nBlkHeight = m_Blocks[i].original.getHeight( this );
			m_Blocks[i].x = (i % m_HBlocks) * m_nBlkWidth;
			m_Blocks[i].y = (i / m_HBlocks) * m_nBlkHeight;
		}
	}
}
