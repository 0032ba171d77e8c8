package jukebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest extends Emulator
{
	/**
	 * Jobs 1, 9, 10 and 8: a cold start reads the record store, the setting, the resources and
	 * the components, pushes and paints the splash with its animated sprite; its timer opens the
	 * menu after 3 s.
	 */
	@Test
	public void coldStartShowsSplashUntilTimer () throws Exception
	{
		start(JAD);
		// The clock starts after start() returns, so the measured wait is shorter than the timer's
		// 3 s.
		long started = System.currentTimeMillis();

		assertEquals(0, top());
		assertEquals(1, Flags.recordData.length);
		assertEquals(2, Flags.players.length);
		Image splash = paint();
		// the yellow variant of the font in the title, the gradient behind it
		assertTrue(count(splash, 50, 20, 76, 12, 0xFFFF00) > 20);
		// The top row is the gradient's first colour across all 176 pixels.
		assertEquals(176, count(splash, 0, 0, 176, 1, 0x000040));
		// the text drawn by the ball sprite in its frame 2, blue
		assertTrue(count(splash, 80, 160, 16, 16, 0x4040FF) > 100);

		// job 9: the ball goes through its frames, blinks and moves right
		boolean[] frames = new boolean[4];
		boolean[] visible = new boolean[2];
		int x = Script.nodes[2][0].state[8];
		// 60 samples 20 ms apart span about 1.2 s, long enough to see all four frames and both
		// blink states.
		for (int i = 0; i < 60; i++, Thread.sleep(20))
		{
			frames[Script.getFrame(0)] = true;
			// state[14] is used as a 0 or 1 index for the blink state.
			visible[Script.nodes[2][0].state[14]] = true;
		}
		assertArrayEquals(new boolean[] { true, true, true, true }, frames);
		assertArrayEquals(new boolean[] { true, true }, visible);
		assertTrue(Script.nodes[2][0].state[8] > x);

		awaitTop(1);
		// 2500 rather than 3000 leaves room for time the timer ran inside start().
		assertTrue(System.currentTimeMillis() - started >= 2500);
	}
}
