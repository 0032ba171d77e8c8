package jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest extends Emulator
{
	/**
	 * Jobs 1 and 10: a cold start reads the record store, the setting, the resources and the
	 * components, pushes and paints the splash; its timer opens the menu after 3 s.
	 */
	@Test
	public void coldStartShowsSplashUntilTimer () throws Exception
	{
		start(JAD);
		long started = System.currentTimeMillis();

		assertEquals(0, top());
		assertEquals(1, Flags.recordData.length);
		assertEquals(2, Flags.players.length);
		Image splash = paint();
		// the yellow variant of the font in the title, the gradient behind it
		assertTrue(count(splash, 50, 20, 76, 12, 0xFFFF00) > 20);
		assertEquals(176, count(splash, 0, 0, 176, 1, 0x000040));

		awaitTop(1);
		assertTrue(System.currentTimeMillis() - started >= 2500);
	}
}
