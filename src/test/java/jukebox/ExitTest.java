package jukebox;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest extends Emulator
{
	/**
	 * Job 6: exit (action 8) ends the loop and the MIDlet, with no restart.
	 */
	@Test
	public void nineExits () throws Exception
	{
		start(JAD);
		press(FIRE);
		awaitTop(1);
		press(9);
		// A null instance with running false means the loop has ended. The sleep then shows that
		// no restart built a new canvas.
		await("exit", () -> Flags.instance == null && !Flags.running);
		Thread.sleep(300);
		assertNull(Flags.instance);
	}
}
