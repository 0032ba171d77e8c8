package jukebox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * The resource pack: the setting count (byte), then types 0 (sounds) to 4 (sprites), each a 16-bit
 * count and per entry a 32-bit length and its bytes, read with Codec.readLittleEndianInt. Type 3
 * entry k is the font of text node k; types 1 and 2 are unused.
 */
public final class Resources
{
	private static final String PATH = "/resources";

	private static byte[] pack;
	private static int[][] offsets;
	private static int[][] lengths;
	private static Component[][] built;
	private static int settingCount;

	/**
	 * Loads the pack and indexes its entries.
	 */
	public static void init ()
	{
		try
		{
			InputStream is = Resources.class.getResourceAsStream(PATH);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];

			// read returns -1 at the end of the stream, which ends the loop.
			for (int n = is.read(buf); n > 0; n = is.read(buf))
				out.write(buf, 0, n);

			is.close();
			pack = out.toByteArray();
		}
		catch (Throwable e)
		{
			// On failure pack stays null and no index is built. lookupSetting then reads the count
			// on its own.
			return;
		}

		readSettingCount(pack[0]);
		offsets = new int[5][];
		lengths = new int[5][];
		built = new Component[5][];

		int p = 1;

		for (int type = 0; type < 5; type++)
		{
			// Counts are 16-bit and lengths 32-bit, both little-endian.
			int count = Codec.readLittleEndianInt(pack, p, 2);
			p += 2;
			offsets[type] = new int[count];
			lengths[type] = new int[count];
			built[type] = new Component[count];

			for (int i = 0; i < count; i++)
			{
				lengths[type][i] = Codec.readLittleEndianInt(pack, p, 4);
				// Data starts after the 4-byte length. An entry at p 3 with length 10 has data at
				// 7 to 16, and the next entry starts at 17.
				offsets[type][i] = p + 4;
				p += 4 + lengths[type][i];
			}
		}
	}

	public static void release ()
	{
		pack = null;
		offsets = null;
		lengths = null;
		built = null;
	}

	public static int getSize (int type)
	{
		return offsets[type].length;
	}

	public static InputStream getData (int type, int id)
	{
		return new ByteArrayInputStream(pack, offsets[type][id], lengths[type][id]);
	}

	/**
	 * Returns the font (type 3) or sprite (type 4) of an entry, built once, or null when absent.
	 */
	public static Component get (int type, int id)
	{
		try
		{
			if (built[type][id] == null)
			{
				DataInputStream d = new DataInputStream(getData(type, id));
				// Type 3 builds a font; every other type is parsed as a sprite.
				built[type][id] = type == 3 ? new FontData(d) : new Sprite(d);
			}

			return built[type][id];
		}
		catch (Throwable e)
		{
			// Nothing is cached on failure, so a later call tries again.
			return null;
		}
	}

	/**
	 * Returns index when it names an offered setting, else 0. Reads the count itself when the
	 * pack is not loaded.
	 */
	public static int lookupSetting (int index)
	{
		// Before init, or after a failed init, only the first byte of the pack is read.
		if (pack == null)
		{
			try
			{
				InputStream is = Resources.class.getResourceAsStream(PATH);
				readSettingCount(is.read());
				is.close();
			}
			catch (Throwable e)
			{
			}
		}

		if (index < 0 || index >= settingCount)
			return 0;

		return index;
	}

	private static void readSettingCount (int count)
	{
		settingCount = count;
		// Settings turn on only with two or more choices.
		Settings.enabled = count > 1;
	}
}
