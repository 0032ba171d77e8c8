/*
 * Checks Codec's helpers by their output: a PNG palette rewrite with its checksum, alpha masking,
 * gradient steps, anchored drawing, and number and string helpers. The device setup loads the
 * resource pack, and only the palette test reads from it. Drawn results are read back as pixels
 * through getRGB, via pixels or Emulator.count, and compared by colour.
 */
package jukebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Codec's utilities, on the emulated device with no MIDlet running.
 */
public class CodecTest extends Emulator
{
	@BeforeClass
	public static void device () throws Exception
	{
		start(null);
		// The palette test needs the font entry; without the pack, Resources.get returns null.
		Resources.init();
	}

	static int[] pixels (Image image)
	{
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}

	@Test
	public void paletteIsRewrittenWithItsCrc ()
	{
		// Cloned because createPalettedImage rewrites the array in place, which would otherwise
		// change the cached font's bytes.
		byte[] png = ((FontData) Resources.get(3, 0)).data.clone();
		// the font's palette has two entries, so the third colour is not written
		Image image = Codec.createPalettedImage(png, 0, png.length, new int[] { 0x000000, 0x00FF00, 0x123456 });

		// This String constructor turns each byte into one char, so the index found is the byte
		// offset of the chunk type.
		int chunk = new String(png, 0).indexOf("PLTE");
		// The six bytes after the type are the two palette entries, black and then green (-1 is
		// 0xFF).
		assertArrayEquals(new byte[] { 0, 0, 0, 0, -1, 0 }, Arrays.copyOfRange(png, chunk + 4, chunk + 10));
		CRC32 crc = new CRC32();
		// A PNG chunk's CRC covers its 4 type bytes and its data: here 4 + 6 = 10 bytes.
		crc.update(png, chunk, 10);
		// The stored CRC is big-endian, so its bytes are reversed for the little-endian reader,
		// then masked to compare unsigned.
		assertEquals(crc.getValue(), Codec.readLittleEndianInt(new byte[] { png[chunk + 13], png[chunk + 12], png[chunk + 11], png[chunk + 10] }, 0, 4) & 0xFFFFFFFFL);
		assertTrue(count(image, 0, 0, image.getWidth(), image.getHeight(), 0x00FF00) > 0);
	}

	@Test
	public void alphaIsMaskedAndMagentaDropped ()
	{
		Image source = Image.createRGBImage(new int[] { 0xFFFF0000, 0xFFFF00FF, 0x7F00FF00, 0x00000000 }, 4, 1, true);
		assertArrayEquals(new int[] { 0x80FF0000, 0x00FF00FF, 0x0000FF00, 0x00000000 }, pixels(Codec.withAlpha(source, 0x80)));
	}

	@Test
	public void gradientsStepFromOneEdgeOrBoth ()
	{
		Image image = Image.createImage(2, 11);
		Codec.fillGradient(image.getGraphics(), 0, 0, 1, 10, 0x000000, 0xFF0000, 1);
		assertEquals(1, count(image, 0, 0, 1, 1, 0x000000));
		// Row 9 of 10 gets 255 * 9 / 10 = 229.5, floored to 0xE5.
		assertEquals(1, count(image, 0, 9, 1, 1, 0xE50000));

		Codec.fillGradient(image.getGraphics(), 0, 0, 1, 10, 0x000000, 0xFF0000, 3);
		assertEquals(2, count(image, 0, 0, 1, 11, 0x000000));
		// Stepping from both edges, each shade fills two rows, e.g. 0x33 = 51 = 255 / 5.
		assertEquals(2, count(image, 0, 0, 1, 11, 0x330000));
	}

	@Test
	public void imagesAreAnchored ()
	{
		Image red = Image.createRGBImage(new int[] { 0xFFFF0000, 0xFFFF0000, 0xFFFF0000, 0xFFFF0000 }, 2, 2, true);
		Image image = Image.createImage(10, 10);
		Graphics g = image.getGraphics();
		Codec.drawImageAligned(g, red, 5, 5, Graphics.HCENTER | Graphics.VCENTER, 0, 255);
		Codec.drawImageAligned(g, red, 2, 2, Graphics.RIGHT | Graphics.BOTTOM, 0, 255);
		// Alpha 0 draws nothing, so column 9 adds no red to the total of 8.
		Codec.drawImageAligned(g, red, 9, 0, 0, 0, 0);
		assertEquals(4, count(image, 4, 4, 2, 2, 0xFF0000));
		assertEquals(4, count(image, 0, 0, 2, 2, 0xFF0000));
		assertEquals(8, count(image, 0, 0, 10, 10, 0xFF0000));
	}

	@Test(timeout = 5000)
	public void numberAndStringHelpers ()
	{
		assertEquals(4, Codec.positiveMod(-1, 5));
		// Two bytes from offset 1, low byte first: 1 + 2 * 256 = 513.
		assertEquals(513, Codec.readLittleEndianInt(new byte[] { 9, 1, 2 }, 1, 2));
		assertEquals(12, Codec.parseIntOrZero("12"));
		assertEquals(0, Codec.parseIntOrZero("x") + Codec.parseIntOrZero(null));
		// Zero counts as positive here, unlike Math.signum.
		assertEquals(1, Codec.signum(0));
		assertEquals(-1, Codec.signum(-3));
		assertEquals("axbx", Codec.replaceAll("a%b%", "%", "x", true));
		assertEquals("axb%", Codec.replaceAll("a%b%", "%", "x", false));
		// the inserted text is not searched again, and an empty find-string goes in once
		assertEquals("a%%b%%", Codec.replaceAll("a%b%", "%", "%%", true));
		assertEquals("xab", Codec.replaceAll("ab", "", "x", true));
	}
}
