package jukebox;

import javax.microedition.lcdui.Canvas;

/**
 * Display events of the main canvas.
 */
public final class DisplayHelper
{
	/**
	 * Makes the offscreen buffer follow the canvas size; paint creates the new buffer.
	 */
	public static void onResize (int w, int h)
	{
		Flags.instance.bufferWidth = w;
		Flags.instance.bufferHeight = h;
		// Dropping the buffer makes paint build one at the new size, and needsRedraw makes sure
		// that frame is drawn.
		Flags.buffer = null;
		Flags.needsRedraw = true;
	}

	/**
	 * Reports the canvas size once full screen mode is set.
	 */
	public static void bind (Canvas canvas)
	{
		onResize(canvas.getWidth(), canvas.getHeight());
	}

	/**
	 * Records whether the canvas is shown.
	 */
	public static void setActive (Canvas canvas, boolean active)
	{
		Flags.active = active;
	}
}
