/*
 * Holds one grid cell's image, screen position, state codes, filter value and delay, all as public
 * fields the display loop reads and writes directly.
 */
import java.awt.Image;

class Block { 
	public static final int STATE_INITIAL = 0;
	public static final int STATE_IN = 1;
	public static final int STATE_OUT = 2;

	public Image original;
	public Image filtered[];
	public int		x, y;
	public int		index;
	public int		state;
	public int		stateP;
	public int		filter;
	public long		delay;

	public Block(int n_filters) {
		state = STATE_INITIAL;
		stateP = STATE_INITIAL;
		filtered = new Image[n_filters];
	}
}
