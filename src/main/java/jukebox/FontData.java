package jukebox;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A bitmap font: a paletted PNG glyph sheet and where each glyph stands in it.
 */
public final class FontData extends Component
{
	/**
	 * PNG data of the glyph sheet.
	 */
	public byte[] data;
	/**
	 * Per byte value {x, y, width} in the sheet, or null.
	 */
	public int[][] glyphs = new int[256][];
	public int lineHeight;

	/**
	 * Reads line height (byte), glyph count (short), per glyph its byte value (byte), x, y
	 * (shorts) and width (byte), then the PNG to the end.
	 */
	public FontData (DataInputStream d) throws IOException
	{
		lineHeight = d.readByte();

		// The byte value is masked to 0-255, so byte values above 127 still index the table.
		for (int n = d.readShort(); n > 0; n--)
			glyphs[d.readByte() & 0xFF] = new int[] { d.readShort(), d.readShort(), d.readByte() };

		// The stream wraps one pack entry, so available() is what is left of it and the PNG takes
		// every remaining byte.
		data = new byte[d.available()];
		d.readFully(data);
	}
}
