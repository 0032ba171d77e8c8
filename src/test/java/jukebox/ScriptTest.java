package jukebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Script's rules over a script of its own, on the emulated device with no MIDlet running.
 */
public class ScriptTest extends Emulator
{
	/**
	 * Bit mask for the FIRE key, in the layout of heldKeys and repeatKeys.
	 */
	static final int FIRE_MASK = 1 << FIRE;

	/**
	 * Shared buffer for building scripts; load resets it before every test.
	 */
	static ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	static DataOutputStream out = new DataOutputStream(bytes);

	/**
	 * A node without children; actions and triggers carry a label.
	 */
	static void node (String label, int... params) throws IOException
	{
		// Child count, always 0 here, then the parameter count and each parameter as a 4-byte int.
		out.writeByte(0);
		out.writeByte(params.length);
		for (int p : params)
			out.writeInt(p);
		// A null label writes nothing, so text and condition nodes end right after their
		// parameters.
		if (label != null)
			out.writeUTF(label);
	}

	/**
	 * A block header: the node type as a byte, then the node count as a short, with that many
	 * nodes after it.
	 */
	static void block (int type, int count) throws IOException
	{
		out.writeByte(type);
		out.writeShort(count);
	}

	@BeforeClass
	public static void device () throws Exception
	{
		start(null);
		Resources.init();
	}

	@Before
	public void load () throws IOException
	{
		bytes.reset();
		// texts: 0 in font 0 with spacing 1 and line spacing 2, 1 drawn by a missing drawable
		block(0, 2);
		node(null, 0, 0, 1, 2, 1, 0);
		node(null, 1, 5, 0, 0);
		// conditions: 0 record byte 0, 1 a variable, 2 a timer, 3 fire, 4 pointer
		block(1, 5);
		node(null, 1, 0);
		node(null, 4, 0);
		node(null, 3, 0);
		node(null, 5, FIRE);
		node(null, 6, 0);
		// animation 0: 150 ms frames, blinking each 100 ms, x bouncing in 0-10 at 4 a tick
		block(2, 1);
		node(null, 1, 150, 1, 100, 1, 0, 10, 4, 0, 0, 0, 0, 0, 0, 0, 0);
		block(3, 0);
		// triggers: 0 byte < 5, 1 byte > 5, 2 byte >= 3, 3 both 0 and 2, 4 fire held,
		// 5 fire repeated, 6 pointer released, 7 timer >= 100, 8 on a missing condition
		block(4, 9);
		node("5", 0, 0);
		node("5", 0, 5);
		node("3", 0, 4);
		// Trigger 3 is written by hand because node() only writes childless nodes.
		out.write(new byte[] { 1, 1, 0, 0, 0, 2, 0, 0, 0, 2 });
		node("", 3, 0);
		node("", 3, 1);
		node("", 4, 2);
		node("100", 2, 4);
		node("", 9, 0);
		block(5, 0);
		block(6, 0);
		Script.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		// Clears timers and trigger state so no test sees another's values.
		Script.reset();
	}

	@Test
	public void loadDropsATextWhoseDrawableIsMissing ()
	{
		assertNotNull(Script.nodes[0][0]);
		assertNull(Script.nodes[0][1]);
		// a trigger on a missing condition is dropped too, and reset and evaluation pass over it
		assertNull(Script.nodes[4][8]);
	}

	@Test
	public void comparisonsAndCompoundTriggers ()
	{
		Flags.recordData = new byte[] { 3 };
		// Byte 3: "< 5" holds, "> 5" fails, ">= 3" holds, so trigger 3 holds as well; at 2 the ">=
		// 3" child fails and so does trigger 3.
		assertTrue(Script.evaluateNode(0, false));
		assertFalse(Script.evaluateNode(1, false));
		assertTrue(Script.evaluateNode(3, false));
		Flags.recordData[0] = 2;
		assertFalse(Script.evaluateNode(3, false));

		// used triggers are evaluated once a frame, children first; later reads of a used trigger,
		// and parents reading it as a child, take that result
		Script.markReachable(new int[][] { { 3, 0 } });
		Flags.recordData[0] = 7;
		Script.advance(0);
		Flags.recordData[0] = 3;
		assertFalse(Script.evaluateNode(3, true));
		assertFalse(Script.evaluateNode(3, false));

		// triggers marked after an evaluation join the order
		Script.markReachable(new int[][] { { 1, 0 } });
		Flags.recordData[0] = 7;
		Script.advance(0);
		assertTrue(Script.evaluateNode(1, true));
	}

	@Test
	public void keysAreTakenOnceAndPointersHitTheControl () throws IOException
	{
		Flags.heldKeys = FIRE_MASK;
		// Repeat bits are still clear. The held FIRE bit is consumed by the first read of trigger
		// 4, so the second read fails.
		assertFalse(Script.evaluateNode(5, false));
		assertTrue(Script.evaluateNode(4, false));
		assertFalse(Script.evaluateNode(4, false));
		Flags.repeatKeys = FIRE_MASK;
		assertTrue(Script.evaluateNode(5, false));

		// a group at 10,10 of 20 by 20 inside one at 5,0
		bytes.reset();
		// The outer group sits at 5,0 and the inner at 10,10, so the inner covers x 15 to 34.
		// Pointer x 14 misses it and x 15 hits.
		out.write(new byte[] { 0, 5, 0, 0, 0, 40, 0, 40, -1, -1, 0, 1, 1 });
		out.write(new byte[] { 0, 10, 0, 10, 0, 20, 0, 20, -1, -1, 0, 0 });
		Keys outer = new Keys(null);
		outer.read(1, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		Flags.currentControl = outer.children[0];
		Flags.pointerState = 3;
		Flags.pointerX = 14;
		Flags.pointerY = 15;
		assertFalse(Script.evaluateNode(6, false));
		Flags.pointerX = 15;
		assertTrue(Script.evaluateNode(6, false));
		// A hit clears the pointer state, so a release is taken only once.
		assertEquals(0, Flags.pointerState);
		Flags.currentControl = null;
	}

	@Test
	public void timersCountUntilReset ()
	{
		// 60 + 60 = 120 ms reaches the 100 threshold; at 60 ms it does not.
		Script.advance(60);
		assertFalse(Script.evaluateNode(7, false));
		Script.advance(60);
		assertTrue(Script.evaluateNode(7, false));
		Script.reset();
		assertFalse(Script.evaluateNode(7, false));
	}

	@Test
	public void framesHoldTheirTimeWhileTracksBounceAndBlinksToggle ()
	{
		Script.restartAnim(0, 2);
		int[] frames = new int[9];
		int[] xs = new int[9];
		boolean[] visible = new boolean[9];

		for (int i = 0; i < 9; i++)
		{
			Script.advance(100);
			frames[i] = Script.getFrame(0);
			xs[i] = Script.nodes[2][0].state[8];
			visible[i] = Script.isVisible(0);
		}

		assertArrayEquals(new int[] { 0, 0, 1, 1, 1, 2, 2, 2, 0 }, frames);
		// x rises 4 a tick and is held at the 10 bound before turning back: 4, 8, 10, 8, 4.
		assertArrayEquals(new int[] { 4, 8, 10, 8, 4, 0, 0, 0, 4 }, xs);
		// Each 100 ms step equals the blink period, so visibility flips every sample.
		assertArrayEquals(new boolean[] { true, false, true, false, true, false, true, false, true }, visible);
	}

	@Test
	public void textIsMeasuredAndWrappedByGlyphs ()
	{
		FontData font = (FontData) Resources.get(3, 0);
		int w = font.glyphs['a'][2];
		int line = font.lineHeight;

		// spacing 1 between glyphs; a space gives one back; '|' breaks the line
		Script.selected = Script.nodes[0][0];
		// Three glyphs with spacing 1 make 3w + 2; the space gives one back, so 3w + 1.
		assertEquals(3 * w + 1, Script.measureText(0, "a b".getBytes(), 0, 3));
		assertEquals(2 * w + 1, Script.measureText(0, "ab|c".getBytes(), 0, 4));
		assertEquals(w, Script.lineWidths[1]);
		// Two lines of height line plus a line spacing of 2.
		assertEquals(2 * line + 2, Script.textMetrics[1]);

		// "b cc" fills the width exactly, so it stays on one line after the break
		Script.drawWrapped(Image.createImage(100, 50).getGraphics(), 0, 0, "aaaa b cc".getBytes(), 0, 9, 0, 0, 4 * w + 3, 20);
		assertEquals(2 * line + 2, Script.textMetrics[1]);
	}
}
