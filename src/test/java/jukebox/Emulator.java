package jukebox;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Runs MicroEmulator's Headless mode in this JVM, with the MIDlet's classes on the system class
 * loader so that tests read the very statics the running MIDlet uses.
 */
abstract class Emulator
{
	static final int FIRE = 16;

	static final String JAD = "target/jukebox.jad";

	/**
	 * Starts the MIDlet with a JAD's properties, or with no JAD only the emulated device.
	 */
	static void start (String jad) throws InterruptedException
	{
		boolean midlet = jad != null;
		// Records stay in memory, and the system class loader shares the MIDlet's statics with the
		// tests.
		String[] args = midlet ? new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad, "jukebox.cMIDlet" } : new String[] { "--rms", "memory" };
		Thread t = new Thread(() -> Headless.main(args));
		// A daemon thread does not keep the JVM alive after the tests.
		t.setDaemon(true);
		t.start();

		// With no MIDlet there is no ready flag to wait on, so a fixed sleep is used.
		if (midlet)
			await("start", () -> Flags.ready);
		else
			Thread.sleep(1500);
	}

	static void await (String what, BooleanSupplier check) throws InterruptedException
	{
		// Each wait gives up after 8 seconds.
		long end = System.currentTimeMillis() + 8000;

		while (!check.getAsBoolean())
		{
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/**
	 * The id of the control on top of the stack, or -1 while a clear-and-push has emptied it.
	 */
	static int top ()
	{
		int depth = Flags.stackDepth;
		// controlOrder holds ids from bottom to top.
		return depth > 0 ? Flags.controlOrder[depth - 1] : -1;
	}

	static void awaitTop (int id) throws InterruptedException
	{
		await("control " + id, () -> Flags.ready && top() == id);
	}

	/**
	 * Presses and releases a key, named by its Bits index, long enough for a frame to see it.
	 */
	static void press (int key) throws InterruptedException
	{
		Flags canvas = Flags.instance;
		canvas.keyPressed(Bits.keyCodes[key]);
		// Holding the key for 150 ms lets at least one frame see it down.
		Thread.sleep(150);
		canvas.keyReleased(Bits.keyCodes[key]);
	}

	/**
	 * Hides the canvas and waits for the loop to stop, so that the test may use Script's shared
	 * state.
	 */
	static void pause () throws InterruptedException
	{
		Flags.instance.hideNotify();
		// Gives the loop time to notice it is hidden.
		Thread.sleep(150);
	}

	/**
	 * Pauses the loop, paints one frame as the canvas does into an image and resumes.
	 */
	static Image paint () throws InterruptedException
	{
		pause();
		// The size of the screens built by MakeData.
		Image image = Image.createImage(176, 220);
		Flags.instance.paint(image.getGraphics());
		Flags.instance.showNotify();
		return image;
	}

	/**
	 * Counts the pixels of one colour in a region.
	 */
	static int count (Image image, int x, int y, int width, int height, int colour)
	{
		int[] rgb = new int[width * height];
		image.getRGB(rgb, 0, width, x, y, width, height);
		int n = 0;

		// The alpha byte is ignored.
		for (int i = 0; i < rgb.length; i++)
			if ((rgb[i] & 0xFFFFFF) == colour)
				n++;

		return n;
	}
}
