package jukebox;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Collection of utility methods.
 */
public final class Codec
{
	/**
	 * Converts {@link Image} data to another color scheme.
	 * 
	 * <p>This method looks for the PNG palette chunk, replaces
	 * its color entries with the given colors and recomputes
	 * the chunk checksum.</p>
	 * 
	 * @param src Source-byte array
	 * @param offset Data offset
	 * @param length Data length
	 * @param colors Substitute values
	 * @return Converted-image data
	 */
	public static Image createPalettedImage (byte[] src, int offset, int length, int[] colors)
	{
		// Without substitute colours the data is decoded as is. Otherwise src itself is modified
		// in place.
		if (colors != null)
		{
			// look for the color table
			int chunkIndex = 0;

			// Looks for the four chunk-type bytes of the palette chunk.
			for (int i = offset; chunkIndex == 0 && i < offset + length; i++)
				if ((src[i] & 0xFF) == 0x50 && (src[i + 1] & 0xFF) == 0x4C && (src[i + 2] & 0xFF) == 0x54 && (src[i + 3] & 0xFF) == 0x45)
					chunkIndex = i;

			// The chunk length is the big-endian int just before the type. Each palette entry is 3
			// bytes, R G B, taken from colors[k] as 0xRRGGBB, and
			// min(chunkLength / 3, colors.length) entries are written. For example, a 6-byte chunk
			// with 5 colours rewrites 2 entries.
			int chunkLength = (src[chunkIndex - 4] << 24 & 0xFF000000) + (src[chunkIndex - 3] << 16 & 0xFF0000) + (src[chunkIndex - 2] << 8 & 0xFF00) + (src[chunkIndex - 1] << 0 & 0xFF);

			// encode palette entries
			for (int k = 0; k < chunkLength / 3 && k < colors.length; k++)
			{
				// red, green, blue
				src[chunkIndex + 4 + (3 * k)] = (byte) ((colors[k] & 0x00FF0000) >> 16);
				src[chunkIndex + 4 + (3 * k) + 1] = (byte) ((colors[k] & 0x0000FF00) >> 8);
				src[chunkIndex + 4 + (3 * k) + 2] = (byte) (colors[k] & 0x000000FF);
			}

			// compute new checksum
			byte[] data = new byte[chunkLength + 4];
			// The PNG CRC covers the chunk type and data, chunkLength + 4 bytes, but not the
			// length field.
			System.arraycopy(src, chunkIndex, data, 0, chunkLength + 4);

			long[] table = new long[256];

			// CRC-32 table for the reflected polynomial, as PNG uses.
			for (int n = 0; n < 256; n++)
			{
				long c = n;

				for (int k = 0; k < 8; k++)
				{
					if ((c & 1) == 1)
						c = 0xEDB88320L ^ c >> 1;
					else
						c >>= 1;
				}

				table[n] = c;
			}

			long crc = 0xFFFFFFFFL;

			// Masking with 0xFF after the XOR drops the byte's sign extension.
			for (int k = 0; k < data.length; k++)
				crc = table[(int) (crc ^ data[k]) & 0xFF] ^ crc >> 8;

			// The CRC is stored big-endian right after the data. For example, a 6-byte chunk
			// stores it at chunkIndex + 10 through + 13.
			crc ^= 0xFFFFFFFFL;

			// encode checksum
			src[chunkIndex + 4 + chunkLength] = (byte) ((crc & 0xFF000000) >> 24);
			src[chunkIndex + 4 + chunkLength + 1] = (byte) ((crc & 0x00FF0000) >> 16);
			src[chunkIndex + 4 + chunkLength + 2] = (byte) ((crc & 0x0000FF00) >> 8);
			src[chunkIndex + 4 + chunkLength + 3] = (byte) ((crc & 0x000000FF) >> 0);

			System.gc();
		}

		return Image.createImage(src, offset, length);
	}

	/**
	 * Adjusts image data to alpha level.
	 * 
	 * @param src Source alpha-image
	 * @param alpha Overall alpha value
	 * @return Converted-image data
	 */
	public static Image withAlpha (Image src, int alpha)
	{
		int width = src.getWidth();
		int height = src.getHeight();

		// Only the low 8 bits of alpha are used.
		alpha = (alpha & 0x000000FF) << 24;
		int mask = (alpha | 0x00FFFFFF);

		int[] srgb = new int[width * height];
		src.getRGB(srgb, 0, width, 0, 0, width, height);

		// Pixels with alpha 0 are left as they are, and magenta pixels become fully transparent.
		// Other pixels keep their RGB, and their alpha is ANDed bitwise with the level rather than
		// scaled: 0xFF with 0x80 gives 0x80, but 0x7F with 0x80 gives 0.
		for (int i = 0; i < srgb.length; i++)
		{
			// fully transparent so skip adjust
			if (srgb[i] >> 24 == 0)
				continue;

			// xrgb magenta
			if ((srgb[i] & 0x00FFFFFF) == 0x00FF00FF)
				srgb[i] = 0x00FF00FF;
			else
				srgb[i] &= mask;
		}

		return Image.createRGBImage(srgb, width, height, true);
	}

	/**
	 * Draws gradient on-screen.
	 * 
	 * @param g Drawing context
	 * @param x Destination-X
	 * @param y Destination-Y
	 * @param width Area width
	 * @param height Area height
	 * @param color1 Beginning-color
	 * @param color2 Destination-color
	 * @param direction Gradient direction
	 */
	public static void fillGradient (Graphics g, int x, int y, int width, int height, int color1, int color2, int direction)
	{
		// Channels are held in 16.16 fixed point so that small per-line steps do not round to
		// zero.
		int ir = ((color1 >> 16 & 0xFF) << 16);
		int ig = ((color1 >> 8 & 0xFF) << 16);
		int ib = ((color1 >> 0 & 0xFF) << 16);
		int fr = ((color2 >> 16 & 0xFF) << 16);
		int fg = ((color2 >> 8 & 0xFF) << 16);
		int fb = ((color2 >> 0 & 0xFF) << 16);
		int span = height;
		// Directions 0 and 2 step across the width with vertical lines. Directions 1 and 3 step
		// down the height with horizontal lines.
		if (direction == 0 || direction == 2)
			span = width;

		int p = 1;
		// Directions 2 and 3 draw from both edges toward the middle, so the colour change runs
		// over half the span with twice the step.
		if (direction == 2 || direction == 3)
			p = 2;

		// For example, black to 0xFF red over 10 lines gives ra = (255 << 16) / 10, about 25.5 per
		// line.
		int ra = ((fr - ir) * p) / span;
		int ga = ((fg - ig) * p) / span;
		int ba = ((fb - ib) * p) / span;

		int oc = g.getColor();

		for (int k = 0; k <= span / p; k++)
		{
			int rint = ir + k * ra;
			int gint = ig + k * ga;
			int bint = ib + k * ba;

			// Each shift moves the channel's integer part into its byte of 0xRRGGBB.
			int red = ((rint >> 0) & 0xFF0000);
			int green = ((gint >> 8) & 0xFF00);
			int blue = ((bint >> 16) & 0xFF);

			g.setColor(red + green + blue);

			if (direction == 1 || direction == 3)
			{
				g.drawLine(x, y + k, x + width, y + k);
				if (direction == 3)
					g.drawLine(x, (y + height) - k, x + width, (y + height) - k);
			}

			if (direction == 0 || direction == 2)
			{
				g.drawLine(x + k, y, x + k, y + height);
				if (direction == 2)
					g.drawLine((x + width) - k, y, (x + width) - k, y + height);
			}
		}

		// Restores the caller's colour.
		g.setColor(oc);
	}

	/**
	 * Draws of region of {@link Image} data adjusted to another anchor.
	 * 
	 * @param g Drawing context
	 * @param data Image data
	 * @param x Anchor-X
	 * @param y Anchor-Y
	 * @param anchor Anchor flags
	 * @param transform Transform flags
	 * @param alpha Alpha level
	 */
	public static void drawImageAligned (Graphics g, Image data, int x, int y, int anchor, int transform, int alpha)
	{
		try
		{
			if (data == null || alpha == 0)
				return;

			// Anchor bits are applied by hand, so drawRegion gets anchor 0.
			if ((anchor & Graphics.HCENTER) != 0)
				x -= data.getWidth() >> 1;
			else if ((anchor & Graphics.RIGHT) != 0)
				x -= data.getWidth();

			if ((anchor & Graphics.VCENTER) != 0)
				y -= data.getHeight() >> 1;
			else if ((anchor & Graphics.BOTTOM) != 0)
				y -= data.getHeight();

			// Partial alpha builds a new image on every call. Alpha 0 draws nothing.
			if (alpha < 255)
				data = Codec.withAlpha(data, alpha);

			g.drawRegion(data, 0, 0, data.getWidth(), data.getHeight(), transform, x, y, 0);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Rounds signed value to positive value.
	 * 
	 * @param v Integer value
	 * @param mod Modulus
	 * @return Positive integer value
	 */
	public static int positiveMod (int v, int mod)
	{
		// For example, -1 mod 5 gives 4 rather than -1.
		int m = v % mod;

		if (m < 0)
			return m + mod;

		return m;
	}

	/**
	 * Reads integer from byte data, last byte most significant.
	 * 
	 * @param data Actual-byte data
	 * @param offset Data offset
	 * @param length Data length
	 * @return Value
	 */
	public static int readLittleEndianInt (byte[] data, int offset, int length)
	{
		int val = 0;

		// For example, bytes 0x01, 0x02 read as 0x0201, which is 513. With more than four bytes,
		// the last ones are shifted out of the int.
		for (int p = offset + length - 1; p >= offset; p--)
			val = (val << 8) + (data[p] & 0xFF);

		return val;
	}

	/**
	 * Parses string as integer or defaults to 0.
	 * 
	 * @param s String data
	 * @return Actual integer or default integer on fail
	 */
	public static int parseIntOrZero (String s)
	{
		int i = 0;

		try
		{
			// Both null and unparsable strings give 0.
			if (s != null)
				i = Integer.parseInt(s);
		}
		catch (Exception e)
		{
		}

		return i;
	}

	/**
	 * Calculates sign by integer value.
	 * 
	 * @param n Integer value
	 * @return Calculated signum
	 */
	public static int signum (int n)
	{
		// Zero counts as positive and gives 1.
		if (n < 0)
			return -1;

		return 1;
	}

	/**
	 * Replaces occurrences of string in a string.
	 * 
	 * @param s Source-string
	 * @param find Find-string
	 * @param replace Replace-string
	 * @param all Replace all occurrences
	 * @return Replaced-string
	 */
	public static String replaceAll (String s, String find, String replace, boolean all)
	{
		// The search goes on after the inserted text, so a replace-string holding the find-string
		// is not searched again.
		for (int m = s.indexOf(find); m != -1; m = s.indexOf(find, m + replace.length()))
		{
			// With all false, only the first occurrence is replaced; an empty find-string is
			// inserted once, at the start.
			s = s.substring(0, m) + replace + s.substring(m + find.length());

			if (!all || find.length() == 0)
				break;
		}

		return s;
	}
}
