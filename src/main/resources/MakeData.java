// Writes the MIDlet's data files beside this file: controls, components and resources.
// Run from the project root: java src/main/resources/MakeData.java
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public class MakeData
{
	static final String DIR = "src/main/resources/";
	// Graphics anchors
	static final int TOP_LEFT = 16 | 4, TOP_CENTER = 16 | 1;

	static ByteArrayOutputStream bytes;
	static DataOutputStream out;

	static void begin () { bytes = new ByteArrayOutputStream(); out = new DataOutputStream(bytes); }
	static byte[] end () throws IOException { out.flush(); return bytes.toByteArray(); }
	/**
	 * b writes the low 8 bits of each value, and s the low 16 bits.
	 */
	static void b (int... v) throws IOException { for (int x : v) out.writeByte(x); }
	static void s (int... v) throws IOException { for (int x : v) out.writeShort(x); }
	/**
	 * writeBytes keeps only the low byte of each char, so the length prefix matches the bytes
	 * written only for chars below 256.
	 */
	static void str (String t) throws IOException { s(t.length()); out.writeBytes(t); }
	/**
	 * Least significant byte first, as Codec.readLittleEndianInt reads it. le(513, 2) writes 1, 2.
	 */
	static void le (int v, int n) throws IOException { for (int i = 0; i < n; i++) b(v >> 8 * i); }

	/** A script node: children, if any, follow the params; a leaf action or trigger carries a string. */
	static void node (int[] params, int[] children, String label) throws IOException
	{
		// The flag byte is 1 when children follow. Params are 32-bit, children are 16-bit indexes.
		b(children == null ? 0 : 1, params.length);
		for (int p : params) out.writeInt(p);
		if (children != null) s(children);
		if (label != null) str(label);
	}

	static void block (int type, int[][] params) throws IOException
	{
		b(type); s(params.length);
		for (int[] p : params) node(p, null, null);
	}

	// A control: x, y, width, height, animation, scenarios {trigger, action}; kind data; children.
	static void control (int x, int y, int w, int h, int anim, int... scenarios) throws IOException
	{
		s(x, y, w, h, anim); b(scenarios.length / 2); s(scenarios);
	}
	static void text (int x, int y, int node, int variant, int anchor, int wrap, int cond, String t) throws IOException
	{
		// Writes the kind byte, then a size of zero with no animation. Node, variant, anchor, wrap
		// and condition follow in Keys.read's order, and the trailing 0 is the child count.
		b(2); control(x, y, 0, 0, -1); s(node); b(variant, anchor); s(wrap, cond); str(t); b(0);
	}
	static void sprite (int x, int y, int anim, int node) throws IOException
	{
		// The anchor byte comes before a child count of 0.
		b(3); control(x, y, 0, 0, anim); s(node); b(TOP_LEFT, 0);
	}
	static void box (int w, int h, int c1, int c2, int dir) throws IOException
	{
		// Two 32-bit colours, the direction byte, then no children.
		b(4); control(0, 0, w, h, -1); out.writeInt(c1); out.writeInt(c2); b(dir, 0);
	}

	static byte[] png (BufferedImage img) throws IOException
	{
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, "png", o);
		return o.toByteArray();
	}

	/** A sprite: frame k is a w by h disc of colours[k] with a white mark 2k pixels further right. */
	static byte[] strip (int w, int h, int... colours) throws IOException
	{
		BufferedImage img = new BufferedImage(w * colours.length, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		for (int k = 0; k < colours.length; k++)
		{
			g.setColor(new Color(colours[k]));
			g.fillOval(k * w, 0, w, h);
			g.setColor(Color.WHITE);
			g.fillRect(k * w + 2 + 2 * k, h / 2 - 2, 4, 4);
		}
		// The frame count byte, then the PNG, which is what the Sprite constructor reads.
		begin(); b(colours.length); out.write(png(img)); return end();
	}

	/** A font: printable ASCII in one row of a paletted sheet, index 0 transparent, 1 white. */
	static byte[] font () throws IOException
	{
		Font f = new Font(Font.MONOSPACED, Font.PLAIN, 11);
		FontMetrics m = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics().getFontMetrics(f);
		int cw = m.charWidth('M'), lh = m.getHeight();
		byte[] c = { 0, -1 };
		// One bit per pixel, two palette entries: index 0 has alpha 0, index 1 is opaque white (-1
		// is 0xFF).
		BufferedImage img = new BufferedImage(cw * 95, lh, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(1, 2, c, c, c, c));
		Graphics2D g = img.createGraphics();
		g.setFont(f);
		g.setColor(Color.WHITE);
		// 95 glyphs, covering characters 32 to 126.
		begin(); b(lh); s(95);
		for (int ch = 32; ch < 127; ch++)
		{
			g.drawString(String.valueOf((char) ch), (ch - 32) * cw, m.getAscent());
			// Each glyph record is the byte value, x and y as shorts, and the width as a byte,
			// matching FontData. Character 'A' (65) sits at x 33 * cw.
			b(ch); s((ch - 32) * cw, 0); b(cw);
		}
		out.write(png(img));
		return end();
	}

	static byte[] midi () throws IOException
	{
		int[] notes = { 60, 64, 67, 72 };
		begin();
		// The header chunk is 6 bytes long: format 0, one track, 96 ticks per quarter note.
		out.writeBytes("MThd"); out.writeInt(6); s(0, 1, 96);
		// Each note takes 8 bytes (note on, then note off 48 ticks later), plus 4 for end of
		// track: 4 * 8 + 4 = 36.
		out.writeBytes("MTrk"); out.writeInt(notes.length * 8 + 4);
		for (int n : notes) b(0, 0x90, n, 100, 48, 0x80, n, 0);
		b(0, 0xFF, 0x2F, 0);
		return end();
	}

	static byte[] wav () throws IOException
	{
		int n = 2400; // 0.3 s of 440 Hz at 8 kHz, 8-bit mono
		begin();
		// The RIFF size counts the 36 header bytes after it plus the samples. Then come PCM format
		// 1, mono, 8000 Hz, 8000 bytes per second, block align 1, 8 bits.
		out.writeBytes("RIFF"); le(36 + n, 4); out.writeBytes("WAVEfmt "); le(16, 4);
		le(1, 2); le(1, 2); le(8000, 4); le(8000, 4); le(1, 2); le(8, 2);
		out.writeBytes("data"); le(n, 4);
		// 8-bit samples are unsigned around 128; an amplitude of 100 keeps them within 28 to 228.
		for (int i = 0; i < n; i++) b(128 + (int) (100 * Math.sin(i * 2 * Math.PI * 440 / 8000)));
		return end();
	}

	static void write (String name, byte[] data) throws IOException
	{
		try (FileOutputStream f = new FileOutputStream(DIR + name)) { f.write(data); }
	}

	public static void main (String[] args) throws IOException
	{
		// resources: 3 settings, then types 0-4: sounds (MIDI, WAV), unused, unused, the font of
		// text 0, sprites (a 4-frame ball, a red and a blue panel)
		byte[][][] types = { { midi(), wav() }, {}, {}, { font() },
			{ strip(16, 16, 0xFF4040, 0x40FF40, 0x4040FF, 0xFFFF40), strip(48, 24, 0xC02020), strip(48, 24, 0x2040C0) } };
		begin(); b(3);
		for (byte[][] entries : types)
		{
			le(entries.length, 2);
			for (byte[] e : entries) { le(e.length, 4); out.write(e); }
		}
		write("resources", end());

		begin();
		// texts: 0 the font (variant 0 white, 1 yellow), 1 drawn by drawable 0
		b(0); s(2);
		node(new int[] { 0, 0, 0, 2, 2, 2, 0, 1, 0x000000, 0xFFFF00 }, null, null);
		node(new int[] { 1, 0, 0, 0 }, null, null);
		// conditions: 0 timer, 1 fire, 2 sound, 3-12 keys 1-9 and 0, 13 *, 14 #, 15 pointer,
		// 16 record byte 0, 17 MIDlet-Version, 18 a variable
		block(1, new int[][] { { 3, 0 }, { 5, 16 }, { 2, 0 }, { 5, 1 }, { 5, 2 }, { 5, 3 }, { 5, 4 }, { 5, 5 }, { 5, 6 },
			{ 5, 7 }, { 5, 8 }, { 5, 9 }, { 5, 0 }, { 5, 10 }, { 5, 11 }, { 6, 0 }, { 1, 0 }, { 0, 0 }, { 4, 0 } });
		// animation 0: 4 frames of 150 ms, blinking every 500 ms, x moving 0-120 at 3 px a tick
		block(2, new int[][] { { 1, 150, 1, 500, 1, 0, 120, 3, 0, 0, 0, 0, 0, 0, 0, 0 } });
		// actions {type, data, mode}: 0 menu, 1 sound on, 2 sound off, 3 MIDI, 4 WAV, 5 options,
		// 6 dialog, 7 link, 8 slide, 9 fade, 10 exit, 11 finish, 12 simulated key 5, 13-15
		// settings 0-2, 16 close the dialog
		int[][] actions = { { 1, 1, 0 }, { 3, 1, 0 }, { 3, 0, 0 }, { 4, 0, 0 }, { 4, 1, 0 }, { 1, 2, 0 }, { 1, 3, 1 },
			{ 2, 1, 0 }, { 6, 1, 0 }, { 6, 2, 0 }, { 8, 0, 0 }, { 0, 0, 0 }, { 9, 5, 0 }, { 5, 0, 0 }, { 5, 1, 0 },
			{ 5, 2, 0 }, { 1, 1, 2 } };
		b(3); s(actions.length);
		for (int i = 0; i < actions.length; i++) node(actions[i], null, "a" + i);
		// triggers {condition, operator}: 0 after 3 s, 1 fire, 2 sound off, 3 sound on, 4 key 1,
		// 5 key 1 with sound off, 6 key 1 with sound on, 7-15 keys 2-9 and 0, 16 *, 17 #,
		// 18 pointer released
		b(4); s(19);
		node(new int[] { 0, 4 }, null, "3000");
		node(new int[] { 1, 0 }, null, "");
		node(new int[] { 2, 2 }, null, "false");
		node(new int[] { 2, 2 }, null, "true");
		node(new int[] { 3, 0 }, null, "");
		node(new int[] { 2 }, new int[] { 4, 2 }, null);
		node(new int[] { 2 }, new int[] { 4, 3 }, null);
		for (int c = 4; c <= 14; c++) node(new int[] { c, 0 }, null, "");
		node(new int[] { 15, 2 }, null, "");
		block(5, new int[][] { { 7, 8, 42 } });
		block(6, new int[][] { { 0 }, { 1 }, { 2 } });
		write("components", end());

		byte[][] controls = new byte[4][];

		begin(); // 0 splash: on to the menu after 3 s or by fire
		// Scenarios pair trigger 0 and trigger 1 each with action 0; b(4) is the child count.
		control(0, 0, 176, 220, -1, 0, 0, 1, 0); b(4);
		box(176, 220, 0x000040, 0x0080C0, 1);
		text(88, 20, 0, 1, TOP_CENTER, 0, -1, "JUKEBOX|press FIRE");
		sprite(20, 100, 0, 0);
		text(80, 160, 1, 2, TOP_LEFT, 0, -1, "*");
		controls[0] = end();

		begin(); // 1 menu; its stage group takes the slide and the fade
		control(0, 0, 176, 220, -1, 5, 1, 6, 2, 7, 3, 8, 4, 9, 5, 10, 6, 11, 7, 14, 10, 15, 11, 16, 12); b(4);
		box(176, 220, 0x202020, 0x404080, 1);
		text(88, 4, 0, 1, TOP_CENTER, 0, -1, "MENU");
		text(8, 24, 0, 0, TOP_LEFT, 0, -1, "1 sound on/off|2 MIDI  3 WAV|4 options|5 about|6 full version|7 slide  8 fade|9 exit  0 finish|* about (simulated 5)");
		// Kind byte 1 makes a group. As the menu's fourth child it is children[3], which the slide
		// test reads.
		b(1); control(20, 170, 120, 24, -1, 12, 8, 13, 9); b(2);
		sprite(0, 0, -1, 1);
		sprite(60, 0, -1, 2);
		controls[1] = end();

		begin(); // 2 options
		control(0, 0, 176, 220, -1, 15, 13, 4, 14, 7, 15, 17, 0); b(2);
		box(176, 220, 0x204020, 0x000000, 1);
		text(8, 8, 0, 0, TOP_LEFT, 0, 16, "OPTIONS|setting: %|0 1 2 choose|# back");
		controls[2] = end();

		begin(); // 3 dialog over the menu, closed by a tap on it or by fire
		control(20, 60, 136, 100, -1, 18, 16, 1, 16); b(2);
		box(136, 100, 0x600000, 0x200000, 3);
		text(8, 8, 0, 1, TOP_LEFT, 120, 17, "jukebox version % - tap here or press FIRE to close");
		controls[3] = end();

		// four controls; the start after a restart is 1 (menu), on a cold start 0 (splash)
		begin(); b(4, 1, 0, 0);
		// Each control record is prefixed by its 32-bit length.
		for (byte[] c : controls) { out.writeInt(c.length); out.write(c); }
		write("controls", end());
	}
}
