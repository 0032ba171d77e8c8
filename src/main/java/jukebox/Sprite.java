package jukebox;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image strip of frameCount equal frames side by side.
 */
public final class Sprite extends Component
{
	/**
	 * Target of the next draw.
	 */
	private static Graphics graphics;

	public int frameCount;
	private Image image;
	private int current;

	/**
	 * Reads the frame count (byte), then the PNG to the end.
	 */
	public Sprite (DataInputStream d) throws IOException
	{
		frameCount = d.readByte();
		image = Image.createImage(d);
	}

	/**
	 * Cuts one frame; a negative width or height takes the whole frame's.
	 */
	public Image apply (int frame, int transform, int width, int height)
	{
		// Frames share the strip's width equally. A 64-pixel strip of 4 frames gives 16-pixel
		// frames.
		int w = image.getWidth() / frameCount;

		// positiveMod wraps the index, so frame -1 is the last frame and frame 5 of 4 is frame 1.
		return Image.createImage(image, Codec.positiveMod(frame, frameCount) * w, 0, width < 0 ? w : width, height < 0 ? image.getHeight() : height, transform);
	}

	public void setFrame (int index)
	{
		current = Codec.positiveMod(index, frameCount);
	}

	public static void begin (Graphics g)
	{
		graphics = g;
	}

	/**
	 * Width the current frame takes within the given width.
	 */
	public int measure (byte[] text, int width)
	{
		// The text is ignored; the result is the frame width capped at width.
		return Math.min(width, image.getWidth() / frameCount);
	}

	/**
	 * Draws the current frame, cut to width, anchored at x, y.
	 */
	public void draw (byte[] text, int width, int x, int y, int transform, int alpha, int anchor)
	{
		// Draws into whatever begin last set.
		Codec.drawImageAligned(graphics, apply(current, transform, width, -1), x, y, anchor, 0, alpha);
	}

	public void draw (Graphics g, byte[] text, int x, int y, int anchor)
	{
		begin(g);
		draw(text, -1, x, y, 0, 0xFF, anchor);
	}
}
