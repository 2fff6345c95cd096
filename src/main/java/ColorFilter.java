/*
 * Per-pixel colour transform. Types 0 to 2 cap two channels at Threshold and set the third (blue,
 * green, red) to Intensity; 3 and 4 rotate the channels; other types return the pixel unchanged.
 */
import java.awt.image.RGBImageFilter;

class ColorFilter extends RGBImageFilter
{
	public ColorFilter( int filterType, int newIntensity, int threshold )
	{
		// Pixels depend only on their colour, so an indexed colour model's palette can be filtered
		// instead of every pixel.
		canFilterIndexColorModel = true;
		this.filterType = filterType;
		Intensity = newIntensity & 0xff;
		Threshold = threshold & 0xff;
	}

	public int filterRGB(int x, int y, int rgb)
	{
		int a = (rgb >> 24) & 0xff;
		int r = (rgb >> 16) & 0xff;
		int g = (rgb >> 8) & 0xff;
		int b = rgb & 0xff;

		switch (filterType){
			case 0:
				if( r > Threshold )
					r = Threshold;
				if( g > Threshold )
					g = Threshold;
				rgb = (a << 24) | (r << 16) | (g << 8) | Intensity;
				break;

			case 1:
				if( r > Threshold )
					r = Threshold;
				if( b > Threshold )
					b = Threshold;
				rgb = (a << 24) | (r << 16) | (Intensity << 8)
						| b;
				break;

			case 2:
				if( g > Threshold )
					g = Threshold;
				if( b > Threshold )
					b = Threshold;
				rgb = (a << 24) | (Intensity << 16)
						| (g << 8) | b;
				break;

			case 3:
				// Moves red to blue, green to red and blue to green.
				rgb = ( rgb & 0xff000000 ) | ( ( rgb & 0xff0000 ) >> 16 )
					|( ( rgb & 0xff00 ) << 8 ) | ((rgb & 0xff) << 8 );
				break;

			case 4:
				// Moves red to green, green to blue and blue to red.
				rgb = ( rgb & 0xff000000 ) | ( ( rgb & 0xff0000 ) >> 8 )
					|( ( rgb & 0xff00 ) >> 8 ) | ((rgb & 0xff) << 16 );
				break;

		}
		return rgb;
	}

	private int Intensity;
	private int Threshold;
	private int filterType;
};
